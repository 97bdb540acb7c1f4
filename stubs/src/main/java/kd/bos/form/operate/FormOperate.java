// Stand-in for the platform: the operation a form invokes (source of the operation events).
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
