// Stand-in for the platform: a code rule of an entity (a stored bos_coderule: bizobject, prefix, serial).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    /** Stand-in internals: the stored rule. */
    public DynamicObject getRule() {
        return rule;
    }
}
