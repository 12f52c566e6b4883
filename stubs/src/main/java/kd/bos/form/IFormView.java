// Stand-in for the platform's form view: only showing a form; a test's view keeps the parameter it is shown.
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);
}
