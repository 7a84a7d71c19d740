/*
 * Shows one report read-only. It binds the text fields and three rows of icon views, then looks in
 * the shared report array for the object whose record_id equals the intent extra and copies its
 * string properties into the fields. Three comma-separated lists of numbers in the report pick
 * which icons in each row get the marked glyph; every other icon gets the default glyph of the
 * same icon font. If no report matches, the views keep their layout defaults.
 */
package th.go.beldevio.udo.paraobserver;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {

    Bundle bd;

    Typeface fontawesome;
    EditText textAndroidId, textLocation, textName, textHome, textMhoo, textMhooEtc, textSymtom;

    /**
     * Array sizes must equal the number of ids bound in onCreate: 5 smell icons, 20 symptom icons
     * and 4 period icons.
     */
    TextView[] iconSmell = new TextView[5];
    TextView[] iconSymtom = new TextView[20];
    TextView[] iconPeriod = new TextView[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        fontawesome = Typeface.createFromAsset(getAssets(), "fontawesome.ttf");
        textAndroidId = (EditText) findViewById(R.id.textAndroidId);
        textLocation = (EditText) findViewById(R.id.textLocation);
        textName = (EditText) findViewById(R.id.textName);
        textHome = (EditText) findViewById(R.id.textHome);
        textMhoo = (EditText) findViewById(R.id.textMhoo);
        textMhooEtc = (EditText) findViewById(R.id.textMhooEtc);
        textSymtom = (EditText) findViewById(R.id.textSymtom);

        iconSmell[0] = (TextView) findViewById(R.id.iconSmell1);
        iconSmell[1] = (TextView) findViewById(R.id.iconSmell2);
        iconSmell[2] = (TextView) findViewById(R.id.iconSmell3);
        iconSmell[3] = (TextView) findViewById(R.id.iconSmell4);
        iconSmell[4] = (TextView) findViewById(R.id.iconSmell5);
        iconSymtom[0] = (TextView) findViewById(R.id.iconSymtom1);
        iconSymtom[1] = (TextView) findViewById(R.id.iconSymtom2);
        iconSymtom[2] = (TextView) findViewById(R.id.iconSymtom3);
        iconSymtom[3] = (TextView) findViewById(R.id.iconSymtom4);
        iconSymtom[4] = (TextView) findViewById(R.id.iconSymtom5);
        iconSymtom[5] = (TextView) findViewById(R.id.iconSymtom6);
        iconSymtom[6] = (TextView) findViewById(R.id.iconSymtom7);
        iconSymtom[7] = (TextView) findViewById(R.id.iconSymtom8);
        iconSymtom[8] = (TextView) findViewById(R.id.iconSymtom9);
        iconSymtom[9] = (TextView) findViewById(R.id.iconSymtom10);
        iconSymtom[10] = (TextView) findViewById(R.id.iconSymtom11);
        iconSymtom[11] = (TextView) findViewById(R.id.iconSymtom12);
        iconSymtom[12] = (TextView) findViewById(R.id.iconSymtom13);
        iconSymtom[13] = (TextView) findViewById(R.id.iconSymtom14);
        iconSymtom[14] = (TextView) findViewById(R.id.iconSymtom15);
        iconSymtom[15] = (TextView) findViewById(R.id.iconSymtom16);
        iconSymtom[16] = (TextView) findViewById(R.id.iconSymtom17);
        iconSymtom[17] = (TextView) findViewById(R.id.iconSymtom18);
        iconSymtom[18] = (TextView) findViewById(R.id.iconSymtom19);
        iconSymtom[19] = (TextView) findViewById(R.id.iconSymtom20);
        iconPeriod[0] = (TextView) findViewById(R.id.iconPeriod1);
        iconPeriod[1] = (TextView) findViewById(R.id.iconPeriod2);
        iconPeriod[2] = (TextView) findViewById(R.id.iconPeriod3);
        iconPeriod[3] = (TextView) findViewById(R.id.iconPeriod4);

        // The record_id extra is read from this bundle by the lookup below.
        bd = getIntent().getExtras();

        // look up the report whose record_id was passed in
        JSONObject jobj = null;
        // Each miss resets jobj to null, so after the loop it holds the first matching report or
        // null. An empty array also leaves null.
        for(int i=0; i<ApplicationProperties.getInstance().jarrReport.length(); i++){
            jobj = ApplicationProperties.getInstance().jarrReport.optJSONObject(i);
            if(jobj.optString("record_id").equals(bd.getString("record_id", ""))){
                break;
            }
            jobj = null;
        }

        if(jobj != null) {
            textAndroidId.setText(jobj.optString("token"));
            // optString yields an empty string for a missing key, so a report without coordinates
            // shows just ",".
            textLocation.setText(jobj.optString("latitude") + "," + jobj.optString("longitude"));
            textName.setText(jobj.optString("fullname"));
            textHome.setText(jobj.optString("home_no"));
            textMhoo.setText(jobj.optString("mhoo_name"));
            textMhooEtc.setText(jobj.optString("mhoo_etc"));
            textSymtom.setText(jobj.optString("symtom_etc"));

            String smellS = jobj.optString("smell_level");
            String symtomS = jobj.optString("symtom");
            String symtom24 = jobj.optString("symtom2_4");

            // Splitting an empty string would give one empty element, and parseInt("") would
            // throw. The empty-array guard lets every icon keep its default glyph instead.
            String[] smell = smellS.isEmpty() ? new String[0] : smellS.split("\\,");
            String[] symtom = symtomS.isEmpty() ? new String[0] : symtomS.split("\\,");
            String[] period = symtom24.isEmpty() ? new String[0] : symtom24.split("\\,");

            Log.e("DetailActivity", "smell: "+smell.toString());
            Log.e("DetailActivity", "symtom: "+symtom.toString());
            Log.e("DetailActivity", "period: "+period.toString());

            // Smell values are 1-based. For example, "3" gives checkedIndex 2 and marks
            // iconSmell[2]. Values outside 1..5 mark nothing, and a non-numeric entry throws
            // NumberFormatException out of onCreate.
            for(int i=0; i<iconSmell.length; i++){
                iconSmell[i].setTypeface(fontawesome);
                iconSmell[i].setText("\uf111");
                for(int j=0; j<smell.length; j++){
                    int checkedIndex = Integer.parseInt(smell[j]) - 1;
                    if(i == checkedIndex){
                        iconSmell[i].setText("\uf192");
                        break;
                    }
                }
            }
            // Symptom values are 0-based, unlike smell. For example, "0,5" marks iconSymtom[0] and
            // iconSymtom[5], while "20" matches no icon.
            for(int i=0; i<iconSymtom.length; i++){
                iconSymtom[i].setTypeface(fontawesome);
                iconSymtom[i].setText("\uf0c8");
                for(int j=0; j<symtom.length; j++){
                    int checkedIndex = Integer.parseInt(symtom[j]);
                    if(i == checkedIndex){
                        iconSymtom[i].setText("\uf14a");
                        break;
                    }
                }
            }
            // Period values are also 0-based, so only 0 to 3 mark an icon.
            for(int i=0; i<iconPeriod.length; i++){
                iconPeriod[i].setTypeface(fontawesome);
                iconPeriod[i].setText("\uf0c8");
                for(int j=0; j<period.length; j++){
                    int checkedIndex = Integer.parseInt(period[j]);
                    if(i == checkedIndex){
                        iconPeriod[i].setText("\uf14a");
                        break;
                    }
                }
            }
        }
    }
}
