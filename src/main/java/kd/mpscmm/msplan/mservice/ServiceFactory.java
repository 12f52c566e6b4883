package kd.mpscmm.msplan.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * The module's micro-service registry: the platform asks it for a service by the simple name of the
 * service's API interface and gets a new implementation.
 */
public class ServiceFactory {

	private static final Map<String, String> SERVICE_MAP = new HashMap<>();

	static {
		SERVICE_MAP.put("WorkbenchDetailService", "kd.mpscmm.msplan.mservice.service.planworkbench.WorkBenchDetailServiceImpl");
		SERVICE_MAP.put("IAllocCalculateService", "kd.mpscmm.msplan.mservice.service.alloc.AllocCalculateServiceImpl");
		SERVICE_MAP.put("IMRPCalcRuntimeService", "kd.mpscmm.msplan.mservice.service.mrp.runner.MRPCalcRuntimeServiceImpl");
		SERVICE_MAP.put("IPlanOrderAutoGenerateService", "kd.mpscmm.msplan.mservice.service.mrp.planorder.PlanOrderAutoGenerateServiceImpl");
		SERVICE_MAP.put("IPlanOrderDropService", "kd.mpscmm.msplan.mservice.service.mrp.planorder.PlanOrderDropServiceImpl");
		SERVICE_MAP.put("IPlanOrderModifyQtyService", "kd.mpscmm.msplan.mservice.service.mrp.planorder.PlanOrderModifyQtyServiceImpl");
	}

	public static Object getService(String serviceName) {
		String className = SERVICE_MAP.get(serviceName);
		if (className == null) {
			throw new KDException(new ErrorCode("SERVICE_NOT_FOUND",
					String.format(ResManager.loadKDString("服务%s未注册。", "ServiceFactory_0", "mpscmm-msplan-mservice"),
							serviceName)));
		}
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDException(new ErrorCode("SERVICE_CREATE_FAILED", className + ": " + e.getMessage()));
		}
	}
}
