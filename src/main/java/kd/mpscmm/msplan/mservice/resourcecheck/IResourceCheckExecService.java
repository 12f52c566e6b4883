/*
 * Declares two operations on a resource check object, each returning a map and allowed to throw
 * KDException; exec also receives a result table data object.
 */
package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * 资源检查项点执行服务：执行检查并写入检查结果，或校验方案配置；返回 {msg, result}。
 */
public interface IResourceCheckExecService {

    Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException;

    Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException;
}
