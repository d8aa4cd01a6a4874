package in.versionx.customfields.Model;

/**
 * One captured or stored picture of an image field: dt (epoch ms as text) keys it in the saved
 * data, filePath is a local file or a URL, id is the field id.
 */
public class Images {
    String dt;
    String filePath;
    String id;

    public Images() {
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
