// Stand-in for the sibling library: a handler of a mobile bill page; the page runs initContext, getData
// and setData of its handlers in turn on one context.
package kd.scm.pds.common.mob;

import java.io.Serializable;

public interface IPdsMobDataHandler extends Serializable {

    void initContext(PdsMobDataContext context);

    void getData(PdsMobDataContext context);

    void setData(PdsMobDataContext context);
}
