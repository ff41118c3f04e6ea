/*
 * Turns game bundles into Singular attribution calls. onCreate registers the bridge, builds a
 * SingularConfig from the stored API and secret keys plus any deep link on the launch intent, and
 * initialises the SDK, after which handleBundle logs revenue or a named event with typed
 * parameters. A bundle that fails validation returns false and so counts as unhandled.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.util.ArrayList;

import listeners.BundleListener;

/**
 * Routes SINGULAR_LOG_REVENUE and SINGULAR_LOG_EVENT bundles to Singular, which onCreate
 * initialises.
 */
public class SingularBridge implements BundleListener
{
    private HorqueActivity activity;

    /**
     * revenue must be a decimal string, because a null or unparsable value throws from parseDouble
     * and out of handleBundle. The currency is always USD, and the parsed value is passed twice,
     * with 1 between the two.
     */
    private void logRevenue(String revenue, String productId, String orderId, String purchaseToken)
    {
        double value = Double.parseDouble(revenue);

        Singular.revenue("USD", value, productId, orderId, purchaseToken, 1, value);
    }

    @Override
    public boolean handleBundle(Bundle bundle)
    {
        String type = bundle.getString("what");
        if (type == null) 
        {
            return false;
        }

        if (type.equals("SINGULAR_LOG_REVENUE"))
        {
            this.logRevenue(bundle.getString("arg0"), bundle.getString("arg1"), bundle.getString("arg2"), bundle.getString("arg3"));
            return true;
        }
        else if (type.equals("SINGULAR_LOG_EVENT"))
        {
            String name = bundle.getString("arg0");
            // params must not be null, and an empty string sends the event with no attributes.
            String params = bundle.getString("arg1");

            if (params.isEmpty()) 
            {
                Singular.event(name);
            }
            else
            {
                // params holds type|name|value triples. "s|level|forest|i|score|120" splits into 6
                // parts and becomes the list level, "forest", score, 120 as an Integer. split
                // drops trailing empty parts, so "s|note|" gives 2 parts and the event is
                // rejected.
                String[] parts = params.split("\\|");
                
                if (parts.length % 3 != 0)
                {
                    Log.e("Horque", "Singular LogEvent: params list length " + parts.length + " is invalid: " + params);
                    return false;
                }

                ArrayList values = new ArrayList();

                // Because the length is a multiple of 3, this bound visits every triple exactly
                // once. Each name is added before its value, so the list alternates name and
                // value.
                for (int i = 0; i < (parts.length - 2); i += 3)
                {
                    String valType = parts[i];
                    String valName = parts[i + 1];
                    String valStr = parts[i + 2];

                    values.add(valName);

                    try
                    {
                        switch (valType)
                        {
                            case "s":
                                values.add(valStr);
                                break;
                            case "i":
                                // A value that is not a whole number, such as "1.5" for type "i",
                                // throws NumberFormatException, which the catch below handles.
                                values.add(new Integer(valStr));
                                break;
                            case "d":
                                values.add(new Double(valStr));
                                break;
                            default:
                                Log.e("Horque", "Singular LogEvent: unknown type " + valType + " in params list: " + params);
                                // One unknown type rejects the whole event, and nothing is sent to
                                // Singular.
                                return false;
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        Log.e("Horque", "Singular LogEvent: invalid value " + valStr + " for type " + valType + " in params list: " + params);
                        // As with an unknown type, the whole event is rejected.
                        return false;
                    }
                }

                Singular.event(name, values.toArray());
            }
            
            return true;
        }

        return false;
    }

    public void onCreate(HorqueActivity activity)
    {
        this.activity = activity;
        this.activity.addBundleListener(this);
        
        String apiKey = NativeBindings.GetThirdpartyId("SINGULAR_API_KEY");
        String secretKey = NativeBindings.GetThirdpartyId("SINGULAR_SECRET_KEY");

        SingularConfig config = new SingularConfig(apiKey, secretKey);

        // Pass the launch intent's deep link, if any, to the config before init.
        Intent intent = this.activity.getIntent();
        if (intent != null)
        {
            Uri uri = intent.getData();
            if (uri != null)
            {
                config.withOpenURI(uri);
            }
        }

        Singular.init(activity, config);
    }

    public void onDestroy()
    {
        this.activity.removeBundleListener(this);
        this.activity = null;
    }

}
