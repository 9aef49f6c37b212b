/*
 * Constant strings only, with no behavior: three update URL suffixes and three bundle names, one
 * per bundle kind (SG service, customer, technician), followed by names of apps inside the
 * technician and SG service bundles.
 */
package build;

public class BuildConstants {
	public static final String UPDATE_URL_SUFFIX_SG = "access";
	public static final String UPDATE_URL_SUFFIX_CUST = "customer";
	public static final String UPDATE_URL_SUFFIX_TECH = "technician";

	public static final String BUNDLE_SG_SERVICE = "Remote Access";
	public static final String BUNDLE_CUSTOMER = "Remote Support";
	public static final String BUNDLE_TECHNICIAN = "QuaneVik Technician";

	/**
	 * App name under the technician bundle; the BUNDLE_SG_SERVICE_VAPP_ names below belong to the
	 * SG service bundle.
	 */
	public static final String BUNDLE_TECHNICIAN_VAPP_SESSIONUI = "SessionUI";

	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SERVICE = "Remote Access Service";
	public static final String BUNDLE_SG_SERVICE_VAPP_STOP_REMOTE_ACCESS_SERVICE = "Stop Remote Access Service";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_CONFIGURE = "Remote Access Configure";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SESSION = "Remote Access Session";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MANAGEMENT = "Manage Remote Access Service";
	public static final String BUNDLE_SG_SERVICE_VAPP_UNINSTALLER = "JWrapperPostUninstallApp";
}
