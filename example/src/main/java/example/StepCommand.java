package example;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Json;
import kd.bos.stub.Plugins;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.negopen.SrcNegOpenContext;
import kd.scm.src.common.negopen.SrcNegOpenFacade;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.score.SrcScoreTaskContext;
import kd.scm.src.common.score.push.SrcScoreTaskFacade;

/**
 * {@code step CLASS[,CLASS] --bill ENTITY:ID [name=value ...]}: steps of a flow (synthetic calculation, scoring,
 * score-task push, recommendation, bid or negotiation opening), each registered under its interface or its name.
 * The context their interface takes is built from the stored bill, each name=value goes through the context's
 * setter (else into the page's cache), the steps run in order, and the context's values are printed.
 */
public final class StepCommand {

    private StepCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.isEmpty() || args.get(0).startsWith("--")) {
            throw new Main.UsageException("step needs CLASS[,CLASS]");
        }
        List<Class<?>> stepClasses = new ArrayList<>();
        for (String name : args.get(0).split(",")) {
            stepClasses.add(Main.pluginClass(name));
        }
        Method process = processMethod(stepClasses.get(0));
        Main.Options options = new Main.Options(args.subList(1, args.size()));
        String[] bill = options.require("--bill").split(":");
        if (bill.length != 2 || !bill[1].matches("\\d+")) {
            throw new Main.UsageException("--bill needs ENTITY:ID");
        }
        long billId = Long.parseLong(bill[1]);
        if (BusinessDataServiceHelper.loadSingle(billId, bill[0]) == null) {
            throw new Main.UsageException("no such bill: " + options.get("--bill"));
        }
        Object context = context(process.getParameterTypes()[0], bill[0], billId);
        for (Map.Entry<String, String> param : options.params.entrySet()) {
            set(context, param.getKey(), param.getValue());
        }
        if (context instanceof SrcScoreContext) {
            scoreRow((SrcScoreContext) context);
        }
        // the steps one after another on the same context, as the flow calls them; none after a failed one
        for (Class<?> stepClass : stepClasses) {
            Method stepProcess = processMethod(stepClass);
            if (stepProcess.getParameterTypes()[0] != process.getParameterTypes()[0]) {
                throw new Main.UsageException("the steps take different contexts: " + args.get(0));
            }
            Object step = stepClass.getDeclaredConstructor().newInstance();
            if (stepProcess.getParameterCount() == 2) {
                // a filter step adds its conditions to the given one
                System.out.println("filter: " + stepProcess.invoke(step, context, new QFilter("id", "is not null", null)));
            } else {
                stepProcess.invoke(step, context);
            }
            // a context that tells its result (isSucced) stops the steps when it failed
            Method succed = Arrays.stream(context.getClass().getMethods())
                    .filter(method -> "isSucced".equals(method.getName())).findFirst().orElse(null);
            if (succed != null && Boolean.FALSE.equals(succed.invoke(context))) {
                break;
            }
        }
        print(context);
    }

    /** The step's process method of an interface it is registered under. */
    private static Method processMethod(Class<?> stepClass) throws Main.UsageException {
        for (Class<?> type = stepClass; type != null; type = type.getSuperclass()) {
            for (Class<?> face : type.getInterfaces()) {
                if (Plugins.classNames(face.getSimpleName()).contains(stepClass.getName())
                        || Plugins.classNames(stepClass.getSimpleName()).contains(stepClass.getName())) {
                    for (Method method : face.getMethods()) {
                        if ("process".equals(method.getName()) && method.getParameterCount() == 1
                                || "buildQFilter".equals(method.getName())) {
                            return method;
                        }
                    }
                }
            }
        }
        throw new Main.UsageException("not registered under its step interface or its name: " + stepClass.getName());
    }

    /** The context the step's interface takes, built from the stored bill as the flow builds it. */
    static Object context(Class<?> type, String entity, long billId) throws Exception {
        if (type == SrcCalcContext.class) {
            return SrcCalcHelper.createContext(entity, billId, new SrcGlobalCalcContext(), true);
        }
        if (type == ExtPluginContext.class) {
            return ExtPluginFactory.contextOf(BusinessDataServiceHelper.loadSingle(billId, entity), null, true);
        }
        if (type == SrcBidOpenContext.class) {
            return bidOpenContext(entity, billId);
        }
        if (type == SrcNegOpenContext.class) {
            return SrcNegOpenFacade.createContext(BusinessDataServiceHelper.loadSingle(billId, entity));
        }
        if (type == SrcScoreTaskContext.class) {
            FormView view = FormHost.open(entity, billId, new HashMap<>(), null);
            return SrcScoreTaskFacade.createContext(view, view.getModel().getDataEntity(), null, new ArrayList<>());
        }
        if (type == SrcScoreContext.class) {
            SrcScoreContext context = SrcScoreFacade.createScoreContext(FormHost.open(entity, billId, new HashMap<>(), null));
            // the score data to load: the score-analysis rows of the form's bill
            DynamicObjectCollection scoreObjs = new DynamicObjectCollection("src_scoreanalyse");
            scoreObjs.addAll(Arrays.asList(BusinessDataServiceHelper.load("src_scoreanalyse", "id", new QFilter("billid", "=", billId).toArray())));
            context.setScoreObjs(scoreObjs);
            return context;
        }
        throw new Main.UsageException("no context for " + type.getSimpleName());
    }

    /**
     * The bid-open page on the bill: its component pages, the quoted purchase-list rows of the project as the
     * technical, business and aptitude selections, and the stored open records, all selected ("bizobject").
     */
    private static SrcBidOpenContext bidOpenContext(String entity, long billId) {
        FormView view = FormHost.open(entity, billId, new HashMap<>(), null);
        String quoted = new QFilter("project", "=", billId).and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue()).toSerializedString();
        view.getPageCache().put("tecfilter", quoted);
        view.getPageCache().put("bizfilter", quoted);
        view.getPageCache().put("aptfilter", quoted);
        DynamicObject[] openRows = BusinessDataServiceHelper.load(
                SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get("src_bidopenpackage"), "id",
                new QFilter("billid", "=", billId).toArray());
        for (DynamicObject openRow : openRows) {
            openRow.set("istecopen", true);
            openRow.set("isbizopen", true);
            openRow.set("isaptopen", true);
        }
        view.getPageCache().put("bizobject", DynamicObjectSerializeUtil.serialize(openRows, null));
        SrcBidOpenContext context = new SrcBidOpenContext();
        context.setView(view);
        return context;
    }

    /** The score form's current row (currentRowIndex) and, when its value is a number, its prepared data. */
    private static void scoreRow(SrcScoreContext context) {
        if (context.getCurrentRowIndex() < context.getView().getModel().getEntryRowCount("score_entry")) {
            context.setCurrentScoreRow(context.getView().getModel().getEntryRowEntity("score_entry", context.getCurrentRowIndex()));
            context.setTxtValue(context.getCurrentScoreRow().getString("value"));
            if (SrcScoreHelper.isNumberValue(context.getCurrentScoreRow(), "value")) {
                SrcScoreFacade.prepareCalcData(context);
            }
        }
    }

    /** name=value through the context's setter, converted to the setter's type. */
    private static void set(Object context, String name, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : context.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                Object converted = value;
                if (type == boolean.class || type == Boolean.class) {
                    converted = Boolean.valueOf(value);
                } else if (type == long.class || type == Long.class) {
                    converted = Long.valueOf(value);
                } else if (type == int.class || type == Integer.class) {
                    converted = Integer.valueOf(value);
                } else if (type == BigDecimal.class) {
                    converted = new BigDecimal(value);
                } else if (type == List.class) {
                    converted = new ArrayList<>(Arrays.asList(value.split(",")));
                } else if (type != String.class && type != Object.class) {
                    continue;
                }
                method.invoke(context, converted);
                return;
            }
        }
        // the page the step works on: another value goes into its page cache
        for (Method method : context.getClass().getMethods()) {
            if ("getView".equals(method.getName()) && method.invoke(context) instanceof FormView) {
                ((FormView) method.invoke(context)).getPageCache().put(name, value);
                return;
            }
        }
        throw new Main.UsageException("the context has no setter for " + name);
    }

    /** Each value of the context that is set: name: JSON (a filter as its text). */
    static void print(Object context) throws Exception {
        List<Method> getters = new ArrayList<>(Arrays.asList(context.getClass().getMethods()));
        getters.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (Method getter : getters) {
            String name = getter.getName();
            if (getter.getParameterCount() > 0 || Modifier.isStatic(getter.getModifiers())
                    || getter.getDeclaringClass() == Object.class || !(name.startsWith("get") || name.startsWith("is"))) {
                continue;
            }
            Object value = getter.invoke(context);
            if (value == null || value instanceof kd.bos.form.IFormView) {
                continue;
            }
            String text = value instanceof QFilter ? value.toString()
                    : value instanceof DynamicObject ? Json.write(((DynamicObject) value).getPkValue()) : Json.write(value);
            System.out.println(name.substring(name.startsWith("is") ? 2 : 3) + ": " + text);
        }
        for (Method getter : getters) {
            if ("getView".equals(getter.getName()) && getter.invoke(context) instanceof FormView) {
                ((FormView) getter.invoke(context)).record().forEach(System.out::println);
                System.out.println("model: " + Json.write(((FormView) getter.invoke(context)).getModel().getDataEntity()));
            }
        }
    }
}
