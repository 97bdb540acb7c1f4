/*
 * Backs a score analysis list: it titles the page from the "basetype" custom parameter, opens the
 * score assist page or a task list after toolbar operations, and shades every other group of rows.
 * Shading needs two keys in a tenant-wide distributed cache. beforeCreateListColumns writes the
 * column field names under pageId + "_fieldname". The custom data provider writes the primary keys
 * of the rows to shade under pageId + "_entryid". setGridColor runs after data binding and paints
 * rows only when both keys are present, so nothing is shaded until both writers have run for the
 * page.
 */
package kd.scm.src.formplugin.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.util.GridColorStyleData;
import kd.scm.pds.common.util.GridColorStyleUtils;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreFacade;

public class SrcScoreAnalyseList extends AbstractListPlugin {

    /**
     * Only basetype "4" and "7" change the caption. Any other value, including a missing one (read
     * as ""), leaves the caption the page was opened with.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String baseType = PdsCommonUtils.object2String(showParameter.getCustomParams().get("basetype"), "");
        if ("4".equals(baseType)) {
            showParameter.setCaption(ResManager.loadKDString("资质预审分析", "SrcScoreAnalyseList_2", "scm-src-formplugin", new Object[0]));
        } else if ("7".equals(baseType)) {
            showParameter.setCaption(ResManager.loadKDString("资质后审分析", "SrcScoreAnalyseList_3", "scm-src-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "return" operation is intercepted. Every other key falls through the switch
        // untouched.
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "return":
                scoreReturn(args);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as success. Only an explicit failure stops the navigation below.
        if (null != result && !result.isSuccess()) {
            return;
        }
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        // A null parameter map is replaced by an empty one, so the later put and get calls do not
        // fail.
        if (null == paramMap) {
            paramMap = new HashMap<>();
        }
        long projectId;
        switch (operateKey) {
            case "scorehelper":
                // A value above 0 means a project was picked. Otherwise the assist page opens
                // without a "project" parameter.
                projectId = ListSelectUtils.selectOneFromScorerF7(this.getView());
                if (projectId > 0) {
                    paramMap.put("project", projectId);
                }
                OpenFormUtils.openDynamicPage(this.getView(), "src_scoreassist", ShowType.MainNewTabPage, paramMap, null);
                break;
            case "scoretask":
                projectId = ListSelectUtils.selectOneFromScorerF7(this.getView());
                // The filter stays null when no project is picked, so the task list opens
                // unfiltered.
                QFilter qFilter = null;
                if (projectId > 0) {
                    qFilter = new QFilter("id", "=", projectId);
                }
                // A missing basetype falls back to "5", which opens src_scorertask. Type 4 opens
                // src_aptitudeaudit and type 7 src_aptitudeaudit2, matching the captions set in preOpenForm.
                String baseType = PdsCommonUtils.object2String(paramMap.get("basetype"), "5");
                if ("4".equals(baseType) || "7".equals(baseType)) {
                    OpenFormUtils.openListPage(this.getView(), "4".equals(baseType) ? "src_aptitudeaudit" : "src_aptitudeaudit2", ShowType.MainNewTabPage, null, qFilter, null);
                } else {
                    OpenFormUtils.openListPage(this.getView(), "src_scorertask", ShowType.MainNewTabPage, null, qFilter, null);
                }
                break;
        }
    }

    private void scoreReturn(BeforeDoOperationEventArgs args) {
        // The selected rows are read from the "billlistap" list control. Their primary keys go to
        // the facade together with the event args, so it can act before the operation runs.
        BillList list = this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        SrcScoreFacade.scoreReturn(this.getView(), args, objects);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        setGridColor();
    }

    /**
     * Paints the rows whose primary keys the data provider cached. It matches on the "id" field
     * and uses the cached column names as the cells to colour.
     */
    public void setGridColor() {
        String pageId = this.getView().getPageId();
        // Either cache key can be missing, for example before the columns or data were built for
        // this page. In that case the method quietly does nothing.
        if (this.getCache().get(pageId + "_fieldname") == null) {
            return;
        }
        if (this.getCache().get(pageId + "_entryid") == null) {
            return;
        }
        GridColorStyleData styleData = new GridColorStyleData();
        styleData.setView(this.getView());
        styleData.setFieldName("id");

        List<String> fieldList = SerializationUtils.fromJsonString((String) this.getCache().get(pageId + "_fieldname"), List.class);
        styleData.setFieldList(fieldList);
        Set<String> pkSet = SerializationUtils.fromJsonString((String) this.getCache().get(pageId + "_entryid"), HashSet.class);
        styleData.setCondition(pkSet);
        styleData.setBackColor("#eaebef");
        GridColorStyleUtils.setListRowColor(styleData);
    }

    // 缓存列表列字段名
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columnList = args.getListColumns();
        List<String> fieldList = new ArrayList<>(columnList.size());
        for (int i = 0; i < columnList.size(); i++) {
            // Dots in the column keys become underscores, so "billid.supplier.name" is stored as
            // "billid_supplier_name".
            fieldList.add(columnList.get(i).toString().replace('.', '_'));
        }
        this.getCache().put(this.getView().getPageId() + "_fieldname", SerializationUtils.toJsonString(fieldList));
    }


    /**
     * Swaps in the custom provider. The page id is copied into it because the static nested class
     * cannot reach the view to build its cache key.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        MyListDataProvider provider = new MyListDataProvider();
        provider.pageId = this.getView().getPageId();
        args.setListDataProvider(provider);
    }

    /**
     * Fills the supplier column of each fetched row and works out which rows to shade. The result
     * is stored in the shared cache for setGridColor to read.
     */
    static class MyListDataProvider extends ListDataProvider {
        private String pageId;

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            for (DynamicObject row : rows) {
                // Projects flagged to hide suppliers show the supplier code instead of the
                // supplier name.
                boolean ishidesupplier = row.getBoolean("project.ishidesupplier");
                if (ishidesupplier) {
                    row.set("supplier", row.get("billid.suppliercode"));
                } else {
                    row.set("supplier", row.get("billid.supplier.name"));
                }
            }

            Function<DynamicObject, String> function = (row) -> (row.getString("entryid.id"));
            // Sorting works on a copy, so the rows are returned in their original order. The ids
            // are compared as strings (so "10" sorts before "9"), which still places the rows of
            // one group next to each other.
            List<DynamicObject> sList = rows.stream().sorted(Comparator.comparing(function)
                            .thenComparing((row) -> row.getString("billid.id"))
                            .thenComparing((row) -> (row.getString("project.id"))))
                    .collect(Collectors.toList());
            boolean isSetColor = false;
            String preKey = null;

            // 按分组交替标记需要着色的行
            Set<String> pkSet = new HashSet<>();
            for (DynamicObject row : sList) {
                // For example, project 1, bill 2 and entry 3 give the key "1|2|3". Rows with the
                // same key form one group.
                String key = row.getString("project.id") + "|" + row.getString("billid.id") + "|" + row.getLong("entryid.id");
                if (preKey == null) {
                    preKey = key;
                }
                // The flag flips at each new key. For groups A, A, B, C, C the flags are false,
                // false, true, false, false, so only B's row is shaded.
                if (!StringUtils.equals(key, preKey)) {
                    isSetColor = !isSetColor;
                    preKey = key;
                }

                if (isSetColor) {
                    pkSet.add(String.valueOf(row.getPkValue()));
                }
            }
            // This entry is overwritten on every fetch, so it holds only the current page's keys
            // to shade.
            getCache().put(pageId + "_entryid", SerializationUtils.toJsonString(pkSet));
            return rows;
        }
    }

    /**
     * One cache region per tenant, named tenantId + "_src"; the keys inside it are prefixed with
     * the page id.
     */
    public static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(RequestContext.get().getTenantId() + "_" + "src");
    }

}
