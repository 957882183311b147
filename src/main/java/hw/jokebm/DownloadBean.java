/*
 * Holds one update package's details in a single shared instance. Code that learns of an update
 * fills it through the setters. UpdateDialog later reads the version and description from this
 * same instance.
 */
package hw.jokebm;

public class DownloadBean {
    public int updateType;
    public String packageUrl;
    public String updateContent;
    public int packageSize;
    public String version;
    public static DownloadBean beanObject;
    public String md5;

    /**
     * Double-checked lazy creation. The outer null check avoids locking once the instance exists.
     * The inner check, done under the class lock, stops two racing first callers from each
     * creating an instance.
     */
    public static DownloadBean getInstance() {
        if (beanObject == null) {
            synchronized (DownloadBean.class) {
                if (beanObject == null)
                    beanObject = new DownloadBean();
            }
        }
        return beanObject;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVersion() {
        return version;
    }

    public String getMd5() {
        return md5;
    }

    @Override
    public String toString() {
        // Prints md5 under the label mD5. The version field is not included.
        return "DownloadBean{" + "mD5='" + md5 + '\'' + ", packageSize=" + packageSize + ", packageUrl='" + packageUrl + '\'' + ", updateContent='" + updateContent + '\'' + ", updateType=" + updateType + '}';
    }
}
