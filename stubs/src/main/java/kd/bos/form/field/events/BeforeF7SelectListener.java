// Stand-in for the platform: hears that a base data field's selection list (F7) is about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
