// Stand-in for the platform: a form view (the form host fills it in).
package kd.bos.form;

public interface IFormView {
}
