/*
 * Fills a form's tree entry with the branches that fall under a chosen range of sales
 * organizations or channel classes. setBranchRange clears the entry, then getBranchData takes the
 * base-data ids from the range rows, builds one filter from getCommonFilter, the range and an
 * optional caller filter, queries channel records and groups them by sales organization id. Each
 * group becomes a parent row plus child rows, all written inside one beginInit/endInit pair.
 */
package kd.occ.ocdbd.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.occ.ocbase.common.util.pos.ChannelUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 设置分支适用范围
 */
public class SetBranchRangeHelper {

	// 业务组织
	private static final String KEY_BIZGROUPID = "saleorg.Id";

	// 门店
	private static final String KEY_BRANCH = "ocdbd_channel";

	/**
     * @description 设置表单分支适用范围
     * @param model              表单视图模型
     * @param data               适用范围行集合
     * @param type               true：业务组织 false：渠道类型
     * @param treeEntryKey       树形分录标识
     * @param orgKey             树形分录业务组织标识
     * @param branchKey          树形分录分支机构标识
     * @param qFilter            自定义门店过滤条件
     */
    @SdkDeprecated
    public static void setBranchRange(IDataModel model, DynamicObjectCollection data, boolean type,
                               String treeEntryKey, String orgKey, String branchKey, QFilter qFilter) {
        // The entry is cleared first, so an empty range or a range with no matching branches
        // leaves the tree empty instead of showing old rows.
        model.deleteEntryData(treeEntryKey);
        if (data == null || data.size() <= 0)
            return;
        // Keys are sales organization ids; each list holds that organization's channel rows in
        // query order.
        Map<Long, List<DynamicObject>> map = getBranchData(data, type, qFilter);
        if (map == null || map.size() <= 0)
            return;
        // Both early returns happen before this call, so each beginInit here is matched by the
        // endInit at the end.
        model.beginInit();
        DynamicObjectCollection treeEntry = model.getEntryEntity(treeEntryKey);
        treeEntry.clear();

        DynamicObjectType treeType = treeEntry.getDynamicObjectType();
        for (Map.Entry<Long, List<DynamicObject>> item : map.entrySet()) {
            List<DynamicObject> values = item.getValue();
            // The first channel row of each group supplies both the organization and the branch
            // shown on the parent row.
            DynamicObject org = (DynamicObject) values.get(0).get("saleorg");
            Object branchId = values.get(0).get("Id");

            DynamicObject branch = BusinessDataServiceHelper.newDynamicObject(KEY_BRANCH);
            branch.set("id", branchId);
            branch.set("saleorg", org);
            branch.set("name", values.get(0).getString("name"));
            branch.set("number", values.get(0).getString("number"));

            DynamicObject treePItem = new DynamicObject(treeType);
            treePItem.set(orgKey, org);
            treePItem.set(branchKey, branch);
            // A fresh global id is needed because the child rows point at the parent through pid.
            Long firstRowId = DBServiceHelper.genGlobalLongId();
            treePItem.set("id", firstRowId);
            // Inserting at index 0 puts each new parent ahead of the rows from groups already
            // processed.
            treeEntry.add(0, treePItem);
            // Child rows carry only pid, the group flag and the branch id set through the key with
            // "_id" appended. For a group of channels A, B, C on an empty entry: A goes to index
            // 0, B to index 0 and C to index 1, giving [B, C, A].
            for (int i = 1; i < values.size(); i++) {
                DynamicObject subTreePItem = new DynamicObject(treeType);
                subTreePItem.set("pid", firstRowId);
                subTreePItem.set("isGroupNode", Boolean.TRUE);
                subTreePItem.set(branchKey + "_id", values.get(i).get("Id"));
                treeEntry.add(i - 1, subTreePItem);
            }
        }
        model.batchInsertEntryRow(new EntryProp(treeEntryKey, treeType), 0, treeEntry);
        model.endInit();
	}

	/**
	* @description 获取业务组织(或渠道类型) Id集合
	* @param data 适用范围行集合
	* @return java.util.List<java.lang.Long> 业务组织(或渠道类型) Id集合
	*/
	private static List<Long> getBaseDataIds(DynamicObjectCollection data) {
		// Rows without base data are skipped; duplicate ids are kept here and dropped by the set
		// in getBranchData.
		List<Long> lstBaseDataId = new ArrayList<>();
		for (DynamicObject item : data) {
			DynamicObject baseData = item.getDynamicObject("fbasedataid");
			if (baseData == null)
				continue;
			lstBaseDataId.add(baseData.getLong("Id"));
		}
		return lstBaseDataId;
	}

	/**
	* @description 获取过滤条件
	* @return kd.bos.orm.query.QFilter
	*/
	private static QFilter getCommonFilter() {
        // 审核通过且已启用
		QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
		return qFilter;
	}
	
	/**
	* @description 获取适用的门店数据
	* @param data       适用范围行集合
	* @param type       true：业务组织 false：渠道类型
	* @param qFilter    自定义过滤条件
	* @return java.util.Map<java.lang.Long,java.util.List<kd.bos.dataentity.entity.DynamicObject>>
	*/
	private static Map<Long, List<DynamicObject>> getBranchData(DynamicObjectCollection data, boolean type, QFilter qFilter) {
		Set<Long> lstBaseDataId = new HashSet<>(getBaseDataIds(data));
		ChannelUtil.getAllChannelClass(lstBaseDataId);

		QFilter filter = getCommonFilter();
		// The flag picks the field the ids are matched against: the sales organization id when
		// true, the channel class id in the channel class entry when false.
		if (type) {
			filter.and(SetBranchRangeHelper.KEY_BIZGROUPID, "in", lstBaseDataId);
		} else {
			filter.and("channelclassentity.channelclass.Id", "in", lstBaseDataId);
		}
		// A caller filter replaces the store-only condition instead of being added to it.
		if (qFilter != null){
			filter.and(qFilter);
		} else {
			// 未指定过滤条件时只取门店
			filter.and("isstore", "=", Boolean.TRUE);
		}
		
		ORM orm = ORM.create();
		List<DynamicObject> list = orm.query(SetBranchRangeHelper.KEY_BRANCH,
				"id, saleorg, saleorg.Id,number,name,saleorg.name,saleorg.number", filter.recombine());
		if (list != null && list.size() > 0)
			return list.stream().collect(Collectors.groupingBy(p -> p.getLong(SetBranchRangeHelper.KEY_BIZGROUPID)));
		return null;
	}
}
