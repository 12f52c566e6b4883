/*
 * Runs a configured resource check: rows of the checked (main) entity are queried, optionally
 * left-joined to rows of a source entity on the configured field-match pairs, and then narrowed by
 * the check-logic filter. exec builds this joined dataset twice, once without and once with the
 * check-logic filter, and records ids that survive the filter as failed ("B") and the other ids as
 * succeeded ("A"). getQuerySelectFields picks the columns for each side and aliases source fields
 * as fmatch_<i>, so unionMatchDataSet can join on them by entry index. validData runs the same
 * build against id = -1 filters, so configuration errors come back as an error result.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.reportext.BillTransferEntryModel;
import kd.mpscmm.msplan.mservice.service.reportext.ReportUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.CheckLogicUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 配置化检查方案的数据获取与匹配、验证服务类
 */
public class ConfigResourceCheckExecService extends AbstractResourceCheckExecService {
	
    private static final Log logger = LogFactory.getLog(ConfigResourceCheckExecService.class);

    @Override
	public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj)
			throws KDException {
		// Declared outside the try so the finally block can close whichever datasets were created;
		// either may still be null when it runs.
		DataSet queryDataSetAll = null;
		DataSet queryDataSet = null;
		try {
			// On success, exec returns this map from the parent run; this class adds its findings
			// through addToResultTable.
			Map<String, Object> resultMap = super.exec(resourceCheckObj, resultTableDataObj);
        	
        	/**
        	 * 检查范围，过滤条件
        	 */
        	QFilter mainFilter = this.getQFilterByType(resourceCheckObj, "A");
            // Restricts the scope filter with the inherited id range data; the two-argument
            // overload below narrows it further with ids from successful result items.
            mainFilter = this.mergeIdRangeSetData(mainFilter);
        	
        	/**
        	 * 检查范围的IdSet的集合，用于优化查询数据的范围
        	 */
        	Set<Long> resultItemSuccessIdSet = ResourceCheckUtils.getQueryResultitemSuccessIdSet(resultTableDataObj);
        	// A null set means there is no optimisation data, and the filter is kept as it is.
        	if(resultItemSuccessIdSet != null) {
        		mainFilter = this.mergeIdRangeSetData(mainFilter, resultItemSuccessIdSet); /* 合并转换项成功的优化结果 */
        	}
        	
        	/**
        	 * 获取数据源对象的过滤条件
        	 */
        	QFilter srcEntityFilter = this.getQFilterByType(resourceCheckObj, "B");
        	
        	/* 对检查数据源按业务组织做过滤 */
        	boolean useOrgSrcEntity = resourceCheckObj.getBoolean("useorgsrcentity");
        	// When enabled, the source entity's org filter is ANDed onto any type-B filter, or
        	// used alone if no type-B filter was configured; a null org filter changes nothing.
        	if(useOrgSrcEntity) {
        		QFilter srcOrgFilter = this.buildOrgFilter(this.getSrcEntityNumber());
        		if(srcOrgFilter != null) {
        			srcEntityFilter = srcEntityFilter == null ? srcOrgFilter : srcEntityFilter.and(srcOrgFilter);
        		}
        	}
        	
        	/**
        	 * 构建未经逻辑检查过滤的全部数据集
        	 */
        	queryDataSetAll = this.buildAllDataSet(resourceCheckObj, mainFilter, srcEntityFilter);
        	
        	/**
        	 * 构建经逻辑检查过滤后的数据集
        	 */
        	queryDataSet = this.buildDataSet(resourceCheckObj, mainFilter, srcEntityFilter);
        	
            // The same id column that getQuerySelectFields always adds to side A, read here from
            // every row of both datasets.
            String idtag = this.getIdSetTag();
            
            /**
             * 收集检查失败的id集合
             */
            Set<Object> queryFaildIdSet = new HashSet<Object>(16);
            
            /**
             * 收集检查成功的id集合
             */
            Set<Object> querySuccessIdSet = new HashSet<Object>(16);
            
            // Rows that pass the check-logic filter are the failures, so their ids go into the
            // failed set; the left join may repeat a main row once per matching source row, and
            // the set drops the repeats.
            for (Row arow : queryDataSet) {
            	queryFaildIdSet.add(arow.getLong(idtag));
            }

            // Starts from every id in scope; the failed ids are then removed, so the two sets
            // never overlap.
            for (Row arow : queryDataSetAll) {
            	querySuccessIdSet.add(arow.getLong(idtag));
            }
            
            // Example: all ids {1,2,3} and filtered ids {2} give success {1,3} and failed {2}. An
            // empty check-logic filter leaves queryDataSet unfiltered, so every id fails and the
            // success set ends up empty.
            querySuccessIdSet.removeAll(queryFaildIdSet);

            /*
             * 将检查失败的数据，记录到结果表上
             */
            this.addToResultTable(queryFaildIdSet, "B", true);
            
            /*
             * 将检查成功的数据，记录到结果表上
             */
            this.addToResultTable(querySuccessIdSet, "A", true);
            
            return resultMap;
		} catch (Exception ex) {
            // Any failure, including the KDBizException raised for a bad field match, becomes text
            // with the full stack trace. The run log for this check configuration's id is marked
            // failed with status C, and an error map is returned instead of the exception being
            // rethrown.
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            String errorMsg = String.format(ResManager.loadKDString("配置数据解析与执行时发生错误：%1$s。", "ConfigResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]),ext);
            
            Set<Long> faildIdSet = new HashSet<Long>(1);
            faildIdSet.add(resourceCheckObj.getLong("id"));
            		
            ResourceCheckUtils.updateResourceCheckLogFaild(faildIdSet, "C", errorMsg);
            
            return this.buildErrrorResult(errorMsg);
		} finally {
            // Closed after both datasets have been fully iterated into the id sets, or on an error.
            this.closeDataSet(queryDataSet);
            this.closeDataSet(queryDataSetAll);
		}
    }
    
    /**
     * 构建数据集，并添加数据源对象的数据
     * @param resourceCheckObj
     * @return
     */
    public DataSet buildAllDataSet(DynamicObject resourceCheckObj, QFilter mainFilter, QFilter srcEntityFilter) {
    	/**
    	 * 检查对象的数据集
    	 */
    	DataSet dsA = this.buildDataSetA(resourceCheckObj, mainFilter);
    	
    	/**
    	 * 数据源对象的数据集
    	 */
    	DataSet dsB = this.buildDataSetB(resourceCheckObj, srcEntityFilter);
    	
    	/**
    	 * 合并字段匹配信息到dsA中
    	 */
    	dsA = this.unionMatchDataSet(resourceCheckObj, dsA, dsB);
    	
    	// dsB is null when no source entity is configured; otherwise it has already been joined
    	// into dsA.
    	this.closeDataSet(dsB);
    	
    	// No check-logic filter is applied here, so exec sees every in-scope id.
    	return dsA;
    }
    
    
    /**
     * 构建数据集，并添加数据源对象的数据
     * @param resourceCheckObj
     * @return
     */
    public DataSet buildDataSet(DynamicObject resourceCheckObj, QFilter mainFilter, QFilter srcEntityFilter) {
    	/**
    	 * 检查对象的数据集
    	 */
    	DataSet dsA = this.buildDataSetA(resourceCheckObj, mainFilter);
    	
    	/**
    	 * 数据源对象的数据集
    	 */
    	DataSet dsB = this.buildDataSetB(resourceCheckObj, srcEntityFilter);
    	
    	/**
    	 * 合并字段匹配信息到dsA中
    	 */
    	dsA = this.unionMatchDataSet(resourceCheckObj, dsA, dsB);
    	
        // CheckLogicUtils.buildFilter fills this map with the named parameter values that
        // filterStr refers to.
        Map<String, Object> params = new HashMap<String, Object>(16);
    	
    	/**
    	 * 返回checklogicentry根据顺序与分组条件串联起来的过滤条件，包括参数的设置
    	 */
    	String filterStr = CheckLogicUtils.buildFilter(resourceCheckObj, dsA, params);

    	logger.info("---ConfigResourceCheckExecService.buildDataSet,number = " + resourceCheckObj.getString("number") + ",filterStr=" + filterStr);
    	
    	// An empty filter string means no check logic applies, and dsA is returned unfiltered. The
    	// parameterised overload is used only when buildFilter added parameters.
    	if(!StringUtils.isEmpty(filterStr)) {
    		if(!params.isEmpty()) {
    			dsA = dsA.filter(filterStr, params);
    		} else {
    			dsA = dsA.filter(filterStr);
    		}
    	}
    	
    	this.closeDataSet(dsB);
    	
    	return dsA;
    }
    
    /**
     * 检查对象A
     * @param resourceCheckObj
     * @return
     */
    public DataSet buildDataSetA(DynamicObject resourceCheckObj, QFilter mainFilter) {
    	String mainEntityNumber = this.getMainEntityNumber();
    	
    	/**
    	 * 根据字段匹配与逻辑检查信息的配置，读取需要的字段信息
    	 */
        Set<Object> mainSelectFields = this.getQuerySelectFields(resourceCheckObj, "A", null);
    	
    	logger.info("---ConfigResourceCheckExecService.buildDataSetA,number = " + resourceCheckObj.getString("number") + ",mainEntityNumber=" + mainEntityNumber + ",mainFilter=" + (mainFilter == null ? "" : mainFilter));
    	logger.info("---ConfigResourceCheckExecService.buildDataSetA,number = " + resourceCheckObj.getString("number") + ",mainEntityNumber=" + mainEntityNumber + ",mainSelectFields=" + (mainSelectFields == null ? "" : mainSelectFields.toString()));
    	
        // Each build issues a fresh query, so buildAllDataSet and buildDataSet both query the main
        // entity with the same filter and fields. The select list holds the id tag, every match
        // target field and the side-A check-logic fields, with no sort order.
        DataSet dsA = QueryServiceHelper.queryDataSet(ConfigResourceCheckExecService.class.getName() + "_a", mainEntityNumber,
        		ExecUtils.getSelectFields(mainSelectFields), new QFilter[] { mainFilter }, "");
    	
        /**
         * 对boolean类型字段值进行处理
         */
        dsA = this.convertBooleanFieldDs(dsA);
               
    	return dsA;
    }
    
    /**
     * 数据源对象B的数据集
     * @param resourceCheckObj
     * @return
     */
    public DataSet buildDataSetB(DynamicObject resourceCheckObj, QFilter srcEntityFilter) {
        /* 关联实体单据时，源头函数列表对象 */
        Map<String, BillTransferEntryModel> srcEntityFunctionMap = new HashMap<String, BillTransferEntryModel>(16);
        
    	String srcEntityNumber = this.getSrcEntityNumber();
    	
    	// With no source entity, no select fields are gathered and dsB stays null, which
    	// unionMatchDataSet treats as nothing to join.
    	boolean hasSrcEntity = !StringUtils.isEmpty(srcEntityNumber);
    	
        /**
         * 根据字段匹配与逻辑检查信息的配置，读取需要的字段信息
         */
        Set<Object> srcSelectFields = hasSrcEntity ? this.getQuerySelectFields(resourceCheckObj, "B", srcEntityFunctionMap) : null;
       
        DataSet dsB = null;
        if(hasSrcEntity) {
            dsB = QueryServiceHelper.queryDataSet(ConfigResourceCheckExecService.class.getName() + "_b", srcEntityNumber,
            		ExecUtils.getSelectFields(srcSelectFields), new QFilter[] { srcEntityFilter }, "");
            
            // Match entries whose formula resolved to a custom function were not put into the
            // query. computeMapFunction evaluates them over the fetched rows, using the map keyed
            // by their fmatch_<i> names.
            if(!ReportUtils.isNullMap(srcEntityFunctionMap)) {
        		dsB = ExecUtils.computeMapFunction("", srcEntityFunctionMap, dsB);
        	}
            
        	logger.info("---ConfigResourceCheckExecService.buildDataSetB,number = " + resourceCheckObj.getString("number")  + ",srcEntityNumber=" + srcEntityNumber + ",srcEntityFilter=" + (srcEntityFilter == null ? "" : srcEntityFilter));
        	logger.info("---ConfigResourceCheckExecService.buildDataSetB,number = " + resourceCheckObj.getString("number")  + ",srcEntityNumber=" + srcEntityNumber + ",srcSelectFields=" + (srcSelectFields == null ? "" : srcSelectFields.toString()));
        }
        
        /**
         * 对boolean类型字段值进行处理
         */
        dsB = this.convertBooleanFieldDs(dsB);
        
    	return dsB;
    }
    
    /**
     * 对dataset中boolean类型字段进行处理
     * @param ds
     * @return
     */
    public DataSet convertBooleanFieldDs(DataSet ds) {
        // A null dataset passes through and is returned as null.
        if (ds != null) {
        	RowMeta rowMeta = ds.getRowMeta();
        	String[] fieldNames = rowMeta.getFieldNames();
        	StringBuilder selectBuilder = new StringBuilder();
        	boolean hasBooleanField = false;
        	int size = 0;
        	for(String fieldName : fieldNames) {
        		DataType fieldType = rowMeta.getField(fieldName).getDataType();
        		// size counts the fields already written, so a comma comes before every field
        		// except the first.
        		if(size > 0) {
        			selectBuilder.append(",");
        		}
        		// Each boolean column is re-selected under its own name as the string '1' or '0',
        		// so the other columns keep their names. Example: fields id and enable (boolean)
        		// give the select "id,(case when enable then '1' else '0' end ) as enable".
        		if(fieldType instanceof BooleanType) {
        			hasBooleanField = true;
        			selectBuilder.append("(case when ").append(fieldName).append(" then '1' else '0' end ) as ").append(fieldName);
        		} else {
        			selectBuilder.append(fieldName);
        		}
        		size ++;
        	}
        	// Without a boolean column the dataset is returned as it is, with no extra select.
        	if(hasBooleanField) {
        		ds = ds.select(selectBuilder.toString());
        	} else {
        		return ds;
        	}
        }
        return ds;
	}

	/**
     * 根据过滤的类型，获取对应的过滤条件
     * @param resourceCheckObj
     * @param entityType
     * @return
     */
    public QFilter getQFilterByType(DynamicObject resourceCheckObj, String entityType) {
    	// Only the first filter entry of the requested side (A for the check scope, B for the
    	// source) that has an entity and a non-empty rule value is used. Entries lacking either
    	// are skipped, later entries of that side are ignored, and null is returned when none
    	// qualifies.
    	DynamicObjectCollection filterEntryColl = resourceCheckObj.getDynamicObjectCollection("filterentry");
    	for(DynamicObject filterEntry : filterEntryColl) {
    		if(entityType.equals(filterEntry.getString("entitytype"))) {
    			DynamicObject entityObject = filterEntry.getDynamicObject("filterentity");
    			String filterRuleValue = filterEntry.getString("filterrulevalue_tag");
    			if(null != entityObject && null != filterRuleValue && !"".equals(filterRuleValue)) {
    				// The entity's primary key, cast to String, names the entity that the rule
    				// value is parsed against.
    				return this.getQFilter(filterRuleValue, (String) entityObject.getPkValue());
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * 将调整字段匹配信息的B数据集，添加到检查对象A的数据集
     * @param dsA
     * @param dsB
     * @return
     */
    @SuppressWarnings("rawtypes")
	public DataSet unionMatchDataSet(DynamicObject resourceCheckObj, DataSet dsA, DataSet dsB) {
    	// No source dataset means the check uses only the main entity's rows.
    	if(dsB == null) {
    		return dsA;
    	}
    	
    	// After this rename, the join key for match entry i is looked up below as fmatch_<i>B.
    	dsB = this.renameField(dsB, "B");
    	
    	/**
    	 * 先取出dsA,dsB字段，防止join后字段数据错位
    	 */
    	String[] fieldsA = this.getDataSetFields(dsA);
    	String[] fieldsB = this.getDataSetFields(dsB);
    	
    	DynamicObjectCollection matchEntryColl = resourceCheckObj.getDynamicObjectCollection("fieldmatchentry");
    	int size = matchEntryColl.size();
    	
    	// A left join keeps every main row even when no source row matches, so unmatched ids still
    	// reach exec's all-ids set.
    	JoinDataSet joinDs = dsA.leftJoin(dsB);
    	for(int i = 0;i < size;i ++) {
    		DynamicObject matchEntry = matchEntryColl.get(i);
    		String fieldNumberA = matchEntry.getString("targetfieldnumber");
    		
    		// Index i ties this entry to the fmatch_<i> alias built for it in
    		// getQuerySelectFields; both loops walk the same fieldmatchentry collection in the
    		// same order.
    		String fieldNumberB = "fmatch_" + i + "B";
    		
    		// The source label used in messages falls back to the calculation text when the entry
    		// maps a formula instead of a named field.
    		String fieldNameB = matchEntry.getString("srcfieldname");
    		if(StringUtils.isEmpty(fieldNameB)) {
    			fieldNameB = matchEntry.getString("calculatetext");
    		}
    		
    		String checkMsg = this.checkFieldMatch(dsA, dsB, fieldNumberA, fieldNumberB, matchEntry.getString("targetfieldname"), fieldNameB);
    		if(!StringUtils.isEmpty(checkMsg)) {
    			// The first bad entry aborts the whole build; exec catches this and records it as
    			// a failed run. Both datasets are closed first, as the callers get none back.
    			this.closeDataSet(dsA);
    			this.closeDataSet(dsB);
    			throw new KDBizException(new ErrorCode("ValidData", checkMsg));
    		}
    		
    		// Each entry adds one more join condition pairing its main field with its source
    		// alias.
    		joinDs = joinDs.on(fieldNumberA, fieldNumberB);
    	}
    	
    	// Selecting the field lists captured before the join keeps the columns of both sides under
    	// their original names.
    	return joinDs.select(fieldsA, fieldsB).finish();
    }
    
    
    /**
     * 检查字段匹配信息A的连接字段与B对应的连接字段的数据类型是否一致
     * @param dsA
     * @param dsB
     * @param fieldNumberA
     * @param fieldNumberB
     * @param fieldNameA
     * @param fieldNameB
     * @return
     */
    @SuppressWarnings("rawtypes")
	public String checkFieldMatch(DataSet dsA, DataSet dsB, String fieldNumberA, String fieldNumberB, String fieldNameA, String fieldNameB) {
    	// All problems for one pair are collected here. An empty string means the pair is valid,
    	// and it is the only result unionMatchDataSet accepts.
    	StringBuilder errorMsg = new StringBuilder();
    	
    	Field fieldAObj = this.getField(dsA, fieldNumberA);
    	if(fieldAObj == null) {
    		errorMsg.append(String.format(ResManager.loadKDString("检查范围的数据集没有匹配到字段“%1$s”，请检查字段匹配信息的配置。", "ConfigResourceCheckExecService_02", "mpscmm-msplan-mservice", new Object[0]),fieldNameA));
    	}
    	
    	Field fieldBObj = this.getField(dsB, fieldNumberB);
    	if(fieldBObj == null) {
    		errorMsg.append(String.format(ResManager.loadKDString("检查对象的数据集没有匹配到字段“%1$s”，请检查字段匹配信息的配置。", "ConfigResourceCheckExecService_03", "mpscmm-msplan-mservice", new Object[0]),fieldNameB));
    	}
    	
    	// Types are compared only when both fields exist, so a missing field yields just the
    	// missing-field message. Example: a main key of Long type matched to a source alias of
    	// String type yields the type-mismatch message naming both types.
    	if(fieldAObj != null && fieldBObj != null) {
    		DataType fieldTypeA = fieldAObj.getDataType();
    		DataType fieldTypeB = fieldBObj.getDataType();
     
    		if(!fieldTypeA.equals(fieldTypeB)) {
    			errorMsg.append(String.format(ResManager.loadKDString("检查范围的的匹配维度字段“%1$s”与检查对象的匹配维度字段“%2$s”的数据类型（%3$s、%4$s）不一致，请检查字段匹配信息的配置。", "ConfigResourceCheckExecService_04", "mpscmm-msplan-mservice", new Object[0]),fieldNameA,fieldNameB,fieldTypeA.getName(),fieldTypeB.getName()));
    		}
    	}
    	
    	return errorMsg.toString();
    }
    
    /**
     * 根据字段名称获取字段
     * @param ds
     * @param fieldNumber
     * @return
     */
    @SuppressWarnings("rawtypes")
	public Field getField(DataSet ds, String fieldNumber) {
    	// checkFieldMatch treats a null result from this lookup as a missing field.
    	return ds.getRowMeta().getField(fieldNumber, false);
    }
    
    /**
     * 获取需要查询的字段
     * @param resourceCheckObj
     * @param entityNumberType A/B
     * @param srcEntityFunctionMap
     * @return
     */
    public Set<Object> getQuerySelectFields(DynamicObject resourceCheckObj, String entityNumberType, Map<String, BillTransferEntryModel> srcEntityFunctionMap) {
    	// Builds the select expressions for one side; the set drops duplicates when several
    	// entries need the same field.
    	Set<Object> queryFieldSet = new HashSet<Object>(16);

    	boolean isMainEntity = "A".equals(entityNumberType);
    	if (isMainEntity) {
    		queryFieldSet.add(this.getIdSetTag());
    	}
    	
    	/**
    	 * 字段匹配的数据
    	 */
    	DynamicObjectCollection matchEntryColl = resourceCheckObj.getDynamicObjectCollection("fieldmatchentry");
    	int size = matchEntryColl.size();
    	
    	String srcEntityNumber = this.getSrcEntityNumber();
    	Map<String,IDataEntityProperty> srcEntityAllFields = new HashMap<String,IDataEntityProperty>(16);
    	// Source metadata is loaded only for side B, where formula translation needs the source
    	// entity's properties; for side A the map stays empty.
    	if (!isMainEntity && !StringUtils.isEmpty(srcEntityNumber)) {
			MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntityNumber);
    		srcEntityAllFields = DataSourceFetchDataUtil.getAllEntityProp(srcEntityType);
    	}
    	for(int i = 0;i < size;i ++) {
    		DynamicObject matchEntry = matchEntryColl.get(i);
    		DynamicObject srcEntity = matchEntry.getDynamicObject("entrysrcentity");
    		// Only entries that name a source entity contribute source columns, and only while
    		// side B is being built.
    		if(!isMainEntity && srcEntity != null) {
				String convertType = matchEntry.getString("converttype");
				String formula = matchEntry.getString("calculateexc_tag");
				String srcField = matchEntry.getString("srcfieldnumber");
    		    String destField = "fmatch_" + i;
    		    
                // A formula becomes a transfer model. Custom functions are deferred to in-memory
                // evaluation through srcEntityFunctionMap, so side-B callers must pass a non-null
                // map. Other formulas are selected directly under the fmatch_<i> alias.
                if (!StringUtils.isEmpty(formula)) {
                    BillTransferEntryModel transModel = ExecUtils.getTransferModel(srcField, destField,
                            convertType, formula, srcEntityNumber, srcEntityAllFields, (Long) matchEntry.getPkValue());
                    transModel.setSrcRenameField(destField);
                    
                    if (null != transModel.getCustomMethodStruct()) {
                        srcEntityFunctionMap.put(destField, transModel); /* 自定义函数移到内存中进行计算 */
        	    		
        	    		
        	    		/**
        	    		 * 将翻译函数字段的源字段，添加到查询信息中
        	    		 */
        	    		Set<String> paramSet = transModel.getFormulaSrcFields();
        	    		// The custom function's input fields are fetched raw, because the function
        	    		// runs over the fetched rows rather than inside the query.
        	    		if(!ReportUtils.isNullSet(paramSet)) {
	    					for(String field : paramSet) {
	    						queryFieldSet.add(field);
	    					}
        	    		} 
                    } else { /* 系统支持的函数字段，或者直接字段列表抓取 */
                        String queryFieldNumber = transModel.getFormulaStr();
                        if (!StringUtils.isEmpty(queryFieldNumber)) {
                            queryFieldSet.add(queryFieldNumber + " as " + destField);
                        }
                    }
                }else if (!StringUtils.isEmpty(srcField)) { //formula为空，但源头有代码，也需要查询
                    // A plain field entry with no formula: for example, entry 0 with source field
                    // qty adds "qty as fmatch_0".
                    queryFieldSet.add(srcField + " as " + destField);
                }
    		}
    		
    		// Side A selects the match target fields under their own names, which
    		// unionMatchDataSet then joins on.
    		if(isMainEntity) {
    			String fieldNumber = matchEntry.getString("targetfieldnumber");
    			queryFieldSet.add(fieldNumber);
    		}
    	}
    	
    	/**
    	 * 逻辑判断的数据，只有对应的实体满足，才加到查询的字段中；处理过滤条件的字段
    	 */
    	DynamicObjectCollection checkLogicEntryColl = resourceCheckObj.getDynamicObjectCollection("checklogicentry");
    	// A check-logic entry adds fields only for the side being built, matched through its left
    	// and right entity types.
    	for(DynamicObject checkLogicEntry : checkLogicEntryColl) {
    		String filterType = checkLogicEntry.getString("entryfiltertype");
    		
    		String entryLeftEntityType = checkLogicEntry.getString("entryleftentitytype");
    		String entryLeftEntityNumber = (String) checkLogicEntry.getDynamicObject("entryleftentity").getPkValue();
    		
    		String entryRightEntityType = checkLogicEntry.getString("entryrightentitytype");
    		
    		String entryLeftFieldNumber = checkLogicEntry.getString("entryleftfieldnumber");
    		String entryRightFieldNumber = checkLogicEntry.getString("entryrightfieldnumber");
    		
    		String filterValue = checkLogicEntry.getString("entryfiltervalue_tag");
    		
    		// Type A entries pair a left field with a right field, and each is selected on
    		// whichever side it belongs to. Other types carry a filter value that is parsed
    		// against the left entity; every field that filter references is selected when the
    		// left side is the side being built.
    		if("A".equals(filterType)) {
    			if(entityNumberType.equals(entryLeftEntityType) && !StringUtils.isEmpty(entryLeftFieldNumber)) {
    				queryFieldSet.add(entryLeftFieldNumber);
    			}
    			if(entityNumberType.equals(entryRightEntityType) && !StringUtils.isEmpty(entryRightFieldNumber)) {
    				queryFieldSet.add(entryRightFieldNumber);
    			}
    		} else {
    			if(entityNumberType.equals(entryLeftEntityType)) {
    				QFilter qfilter = this.getQFilter(filterValue, entryLeftEntityNumber);
    				if(qfilter != null) {
    					queryFieldSet.addAll(CheckLogicUtils.getQFilterFields(qfilter));
    				}
    			}
    		}
    	}
    	
    	return queryFieldSet;
    }
    
    /**
	 * 根据传入对象取得其主键编码，对象为空时返回空串
	 * 
	 * @param resourceCheckObj
	 * @return
	 */
    public String getEntityNumberByObj(DynamicObject resourceCheckObj) {
    	// A null object gives an empty string rather than null.
    	return resourceCheckObj == null ? "" : (String) resourceCheckObj.getPkValue();
    }
    
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException{
    	try {
    		// Both queries below are restricted to id -1. Building the dataset still resolves the
    		// select fields, checks every field-match pair for existence and type, and builds the
    		// check-logic filter, so a bad configuration throws here.
    		Map<String, Object> resultMap = super.validData(resourceCheckObj);
    		
        	/**
        	 * 检查范围，过滤条件
        	 */
        	QFilter mainFilter = new QFilter("id", "=", -1l);
        	
        	/**
        	 * 数据源对象的过滤条件
        	 */
        	QFilter srcEntityFilter = new QFilter("id", "=", -1l);
        	
        	/**
        	 * 构建数据集
        	 */
        	DataSet queryDataSet = this.buildDataSet(resourceCheckObj, mainFilter, srcEntityFilter);
        	
        	// The dataset is only built, never read, and then closed.
        	this.closeDataSet(queryDataSet);

    		return resultMap;
    	}catch(Exception ex) {
            // Unlike exec, a validation failure writes no run log; it only returns the error map.
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            String errorMsg = String.format(ResManager.loadKDString("配置数据解析与执行时发生错误：%1$s。", "ConfigResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]),ext);
    		
            return this.buildErrrorResult(errorMsg);
    	}
    }
    
}
