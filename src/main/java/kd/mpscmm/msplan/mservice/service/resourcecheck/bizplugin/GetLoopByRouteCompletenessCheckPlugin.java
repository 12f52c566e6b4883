/*
 * Declares an empty class in the resource-check plugin package, with no members.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

public class GetLoopByRouteCompletenessCheckPlugin
{
}
