/*
 * Stand-in for NCALayer's module API (stubs/knca, see README): a bundle registers a ModuleService under a
 * "module" property, and the host passes it the page's JSON and an add-info JSON (with the page's origin).
 */
package kz.gov.pki.osgi.layer.api;

public interface ModuleService {

    String process(String jsonString, String jsonAddInfo);
}
