/*
 * Checks that the project's members meet the minimum head counts set in its bid-opening schemes.
 * PdsOpenControlFacade decides whether the check applies. It also supplies the qualification,
 * technical and business schemes, plus a map from role id to member rows. Each scheme is checked
 * for its encryption roles and its opening roles. Every shortfall becomes one line prefixed by the
 * stage label, and all lines are joined into a single message.
 */
package kd.scm.src.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.opencontrol.PdsOpenControlContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 *      开标过程中的组员角色校验
 */
public class SrcProjectManValidator  implements ISrcValidator  {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		if( null == validatorData.getBillObj() ) {
			return ;
		}
		PdsOpenControlContext context=PdsOpenControlFacade.isNeedOpenCtlValidate( validatorData.getBillObj() , null );
		if(!context.isNeedOpenCtlValidate()) {
			return;
		}
		Map<Long,List<DynamicObject>> bizRoleMap=PdsOpenControlUtils.getBizRoleMap(context);
		StringBuilder sb = new StringBuilder();
		String aptMsg = ResManager.loadKDString("开资审标", "SrcProjectManValidator_0",
				"scm-src-opplugin");
		String tecMsg = ResManager.loadKDString("开标/开技术标", "SrcProjectManValidator_1",
				"scm-src-opplugin");
		String bizMsg = ResManager.loadKDString("开商务标", "SrcProjectManValidator_2",
				"scm-src-opplugin");
		sb.append(verifyRoleNum(aptMsg,bizRoleMap,context.getAptSchemeObj()));
		sb.append(verifyRoleNum(tecMsg,bizRoleMap,context.getTecSchemeObj()));
		sb.append(verifyRoleNum(bizMsg,bizRoleMap,context.getBizSchemeObj()));

		// A non-blank buffer means at least one shortfall. The trailing newline of the last line
		// is cut so the message does not end with an empty line.
		if(StringUtils.isNotBlank(sb.toString())){
			validatorData.setSucced(false);
			String str = sb.toString();
			if (str.endsWith("\n")) {
				str = str.substring(0,str.length()-1);
			}
			validatorData.setMessage( str  );
		}

	}

	/**
	 * 验证招标方案配置的要求（组员角色配置要求标准）
	 * @param type  标识文本（开资审标、开标/开技术标等）
	 * @param bizRoleMap  组员真实角色
	 * @param schemeObj  开标方案，为null时不校验
	 */
	private StringBuilder verifyRoleNum(String type,Map<Long, List<DynamicObject>>bizRoleMap,DynamicObject schemeObj){
		 // A null scheme yields an empty buffer, so a stage without a scheme never fails. When
		 // both checks fail, the stage label starts two lines.
		 StringBuilder sb = new StringBuilder();
		 if(null != schemeObj ) {
			 StringBuilder sb1 = verifyRoleNum(ResManager.loadKDString("参与加密", "SrcProjectManValidator_3",
					 "scm-src-opplugin"),bizRoleMap,MultiBasedataUtils.getBasedataIdSet(schemeObj,"encryptrole"),schemeObj.getInt("encryptnum"));
			 StringBuilder sb2 = verifyRoleNum(ResManager.loadKDString("参与开标", "SrcProjectManValidator_4",
					 "scm-src-opplugin"),bizRoleMap,MultiBasedataUtils.getBasedataIdSet(schemeObj,"openrole"),schemeObj.getInt("opennum"));
			 if(sb1.length()>0) {
				 sb.append(type).append(sb1).append('\n');
			 }
			if(sb2.length()>0) {
				sb.append(type).append(sb2).append('\n');
			}
		 }
		return sb;
	}


	/**
	 * Gathers the member rows of all given roles and counts distinct bidder ids against
	 * requestNum, so a person holding two required roles counts once. For example, role A with
	 * bidders 1 and 2 and role B with bidders 2 and 3 give 3, which fails a minimum of 4. Roles
	 * absent from bizRoleMap add nobody, and a minimum of zero always passes.
	 */
	private StringBuilder verifyRoleNum(String title, Map<Long, List<DynamicObject>>bizRoleMap, Set<Long>roleIds,int requestNum ){
		List<DynamicObject> memberList = new ArrayList<>();
		for(long  roleId:roleIds) {
			List<DynamicObject> roleList=bizRoleMap.get(roleId);
			if( null != roleList && roleList.size()> 0 ) {
				memberList.addAll(roleList);
			}
		}
		long realNum = 0;
		if(memberList.size()>0 ) {
			realNum = memberList.stream().map( e -> e.getLong("bidder.id")).distinct().count();
		}
		StringBuilder sb = new StringBuilder();
		if( realNum < requestNum ) {
			sb.append(title).append(String.format(ResManager.loadKDString("项目成员人数(%1$s), 不符合最低人数要求(%2$s)", "SrcProjectManValidator_5", "scm-src-opplugin"),realNum,requestNum));

		}
		return sb;
	}

}
