/*
 * Simulates the pattern selection form opened from a project's form. It opens the project's form
 * as parent, opens src_pattern under it, and fills a filter context with that view, the project
 * and the rule record. Each filter registered under NAME is then asked for its filter and ordering
 * in turn.
 */
package example;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.patternfilter.IPatternFilter;
import kd.scm.src.common.patternfilter.PatternFilterContext;

/**
 * {@code pattern NAME PROJECT_ID RULE_ENTITY:ID}: the pattern (price field) selection form, opened from the
 * project's form, asks the filters registered under NAME for its filter; prints each one's filter and order.
 */
public final class PatternCommand {

    private PatternCommand() {
    }

    public static void run(List<String> args) throws Exception {
        // Exactly three arguments are needed, for example "NAME 5 rule_entity:7"; any other count
        // yields an empty rule, which fails the check below.
        String[] rule = args.size() == 3 ? args.get(2).split(":") : new String[0];
        if (rule.length != 2 || !args.get(1).matches("\\d+") || !rule[1].matches("\\d+")) {
            throw new Main.UsageException("pattern needs NAME PROJECT_ID RULE_ENTITY:ID");
        }
        // A name with no registrations, or a missing project, is a usage error; the rule record is
        // not checked and may be set as null.
        List<IPatternFilter> filters = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(args.get(0), null);
        DynamicObject project = Store.find("src_project", Long.valueOf(args.get(1)));
        if (filters.isEmpty() || project == null) {
            throw new Main.UsageException("nothing registered under " + args.get(0) + " or no such project");
        }
        FormView parent = FormCommand.open("src_project", Long.valueOf(args.get(1)));
        PatternFilterContext context = new PatternFilterContext();
        context.setView(FormHost.open("src_pattern", null, null, parent));
        context.setProjectObj(project);
        context.setRuleObj(Store.find(rule[0], Long.valueOf(rule[1])));
        for (IPatternFilter filter : filters) {
            Map<String, Object> result = filter.getQFilter(context);
            // The filter is read from the map's "qfilter" key and the ordering from "orderby"; a
            // null map prints "no filter".
            System.out.println(filter.getClass().getSimpleName() + ": " + (result == null ? "no filter" : result.get("qfilter") + ", order " + result.get("orderby")));
        }
    }
}
