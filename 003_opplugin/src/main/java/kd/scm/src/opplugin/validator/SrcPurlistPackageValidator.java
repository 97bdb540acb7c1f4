package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPurlistPackageValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;


	/**
	 * For src_project and src_purlist bills, checks the package names on entry rows by manage
	 * type; other manage types pass unchecked. Type "2" requires a non-blank packagename on every
	 * row and reports each blank row. Type "1" allows the names to be all "ByItem", all blank, or
	 * all filled in. A mix that includes "ByItem" fails with one message; otherwise, a mix of
	 * blank and named rows lists the blank rows.
	 */
	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		String pentitykey = billObj.getString("pentitykey");
		if (Objects.equals(pentitykey, "src_project") || Objects.equals(pentitykey, "src_purlist")) {
			String manageType = billObj.getString("managetype");
			// Under type "2", every row must name its package.
			if (Objects.equals(manageType, "2")) {
				DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
				if(CollectionUtils.isEmpty(rows)){
					return;
				}else{
					int i=1;
					StringBuilder sb=new StringBuilder();
					for(DynamicObject row:rows){
						if (StringUtils.isBlank(row.getString("packagename"))) {
							sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行标段不能为空",
									"SrcPurlistPackageValidator_1", "scm-src-opplugin", new Object[0]), i));
							sb.append('\n');
						}
						i++;
					}
					if (StringUtils.isNotBlank(sb.toString())) {
						context.setSucced(false);
						context.setMessage(sb.toString());
					}

				}
			} else if (Objects.equals(manageType, "1")) {
				DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
				if(CollectionUtils.isEmpty(rows)){
					return;
				}else{
					StringBuilder sb=new StringBuilder();
					int emptyCount=0;
					int noPackageNameCount=0;
					// Blank names and "ByItem" names are counted separately; any other name counts
					// in neither tally.
					for(DynamicObject row:rows){
						String packageName=row.getString("packagename");
						if(StringUtils.isBlank(packageName)){
							emptyCount++;
						}else if("ByItem".equals(packageName)){
							noPackageNameCount++;
						}
					}
					// The "ByItem" rule is checked first. For example, the rows "ByItem", blank
					// and "A" give a count of 1, not 3, so only the "ByItem" message is produced
					// and the blank row is not listed.
					if(noPackageNameCount>0 && noPackageNameCount!=rows.size()){
						sb.append(MessageFormat.format(ResManager.
								loadKDString("如果存在名称为{0}的标段，则所有的标段名称必须为：{1}",
										"SrcPurlistPackageValidator_2", "scm-src-opplugin", new Object[0]), "ByItem", "ByItem"));
					}else if(emptyCount>0 && emptyCount!=rows.size()){
						int i=1;
						for(DynamicObject row:rows){
							if (StringUtils.isBlank(row.getString("packagename"))) {
								sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行标段不能为空",
										"SrcPurlistPackageValidator_1", "scm-src-opplugin", new Object[0]), i));
								sb.append('\n');
							}
							i++;
						}
					}
					if (StringUtils.isNotBlank(sb.toString())) {
						context.setSucced(false);
						context.setMessage(sb.toString());
					}
				}
			}

		}
	}
}
