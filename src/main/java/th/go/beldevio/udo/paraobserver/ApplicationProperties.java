/*
 * Keeps app-wide settings in one lazily created shared instance: a service base URL that a system
 * property can override, and a JSON array of reports shared between screens.
 */
package th.go.beldevio.udo.paraobserver;

import org.json.JSONArray;

public class ApplicationProperties {
    private static ApplicationProperties mInstance;

    public String serviceUrl  = System.getProperty("serviceUrl", "http://203.0.113.31/para/services/index.php/");

    /**
     * DetailActivity scans this array for the entry whose record_id matches the one passed to it.
     */
    public JSONArray jarrReport = new JSONArray();

    protected ApplicationProperties(){}

    public static synchronized ApplicationProperties getInstance(){
        if(null == mInstance){
            mInstance = new ApplicationProperties();
        }
        return mInstance;
    }
}
