// Stand-in of the platform: a form shown to the user (the stand-in shows none).
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();
}
