// Stand-in of the platform: how a form was opened, with the app its rights are checked in.
package kd.bos.form;

public class FormShowParameter {
    private String checkRightAppId;

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }
}
