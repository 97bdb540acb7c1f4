package kd.scm.src.common.score;

import java.util.List;

import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.score.process.ISrcScoreCalcPrepare;
import kd.scm.src.common.score.process.SrcScoreCalcPrepare;
import kd.scm.src.common.score.verify.ISrcScoreVerifyData;

/**
 * 评分公共服务：评分上下文、算分准备与校验，各步骤按接口名注册
 */
public class SrcScoreFacade {

    /**
     * 评分界面的评分上下文
     */
    public static SrcScoreContext createScoreContext(IFormView view) {
        SrcScoreContext context = new SrcScoreContext();
        context.setView(view);
        context.setEvaluate(isEvaluateScore(view.getEntityId()));
        return context;
    }

    /**
     * 是否专家考评的评分界面(src_evaluateassist)：评分对象为专家
     */
    public static boolean isEvaluateScore(String entityId) {
        return "src_evaluateassist".equals(entityId);
    }

    /**
     * 当前评分行的算分准备：注册的 ISrcScoreCalcPrepare，未注册时为 SrcScoreCalcPrepare
     */
    public static void prepareCalcData(SrcScoreContext context) {
        List<ISrcScoreCalcPrepare> steps = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(ISrcScoreCalcPrepare.class.getSimpleName(), null);
        if (steps.isEmpty()) {
            steps = List.of(new SrcScoreCalcPrepare());
        }
        for (ISrcScoreCalcPrepare step : steps) {
            step.process(context);
        }
    }

    /**
     * 当前评分行的校验：注册的 ISrcScoreVerifyData 依次执行
     */
    public static void verifyScoreData(SrcScoreContext context) {
        List<ISrcScoreVerifyData> steps = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(ISrcScoreVerifyData.class.getSimpleName(), null);
        for (ISrcScoreVerifyData step : steps) {
            step.process(context);
        }
    }
}
