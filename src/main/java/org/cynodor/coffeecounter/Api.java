/*
 * Sends authenticated HTTP requests to the coffee server through one shared Volley queue and
 * returns results through Callback. getRequest and postRequest each build a StringRequest that
 * adds the Token header from the given Settings and records the HTTP status in
 * parseNetworkResponse. On a 200 they parse the body as a JSON object and run a ConvertFromJson on
 * it. Any other code, a network error or unparsable JSON reaches the callback with a null object,
 * so callers must check both the code and the object.
 */
package org.cynodor.coffeecounter;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cynodor.coffeecounter.Data.CoffeeData;
import org.cynodor.coffeecounter.Data.CoffeeFromApi;
import org.cynodor.coffeecounter.Data.Machine;
import org.cynodor.coffeecounter.Data.User;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    /**
     * Created by initialiseRequestQueue on the first request and shared by all later ones.
     */
    private static RequestQueue requestQueue;

    private static<TResult> void getRequest(String group, Settings settings, Callback<TResult> callback, ConvertFromJson<TResult> converter)
    {
        initialiseRequestQueue();

        // A random query parameter makes each URL distinct, so no cached answer is reused. The
        // separator depends on whether group already has a query: "/users/current" gets
        // "?cacheBreaker=..." while "/coffees/?limit=10" gets "&cacheBreaker=...".
        String url = BuildConfig.ApiUrl + group + (group.contains("?") ? "&" : "?") + "cacheBreaker=" + new Random().nextInt();

        // A one-element array because the anonymous classes cannot assign a local variable.
        // parseNetworkResponse stores the real status before onResponse runs; 400 remains when no
        // response was parsed, and that is what the error path then reports.
        final int[] responseCode = new int[]{400};

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Only a 200 body is parsed; any other code is passed on with a null object.
                    if (responseCode[0] == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            TResult dataObject = converter.convert(jsonObject);
                            callback.call(responseCode[0], dataObject);
                        } catch (JSONException e) {
                            // Malformed JSON reaches the callback with a null object.
                            e.printStackTrace();
                            callback.call(responseCode[0], null);
                        }
                    } else {
                        callback.call(responseCode[0], null);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.call(responseCode[0], null);
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read from the Settings passed in at call time, so
                // EnterTokenActivity can test a new token before it is stored.
                params.put("Token", settings.getToken());
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                responseCode[0] = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };

        requestQueue.add(stringRequest);
    }

    private static<TData, TResult> void postRequest(String group, Settings settings, final TData data, ConvertToJson<TData> converter, Callback<TResult> callback, ConvertFromJson<TResult> resultConverter)
    {
        initialiseRequestQueue();

        // Unlike getRequest, no cache-breaker parameter is added to POST URLs.
        String url = BuildConfig.ApiUrl + group;

        final int[] responseCode = new int[]{400};

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Controller counts a posted coffee as done on a 201. That code takes the else
                    // branch below and arrives with a null object.
                    if (responseCode[0] == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            TResult dataObject = resultConverter.convert(jsonObject);
                            callback.call(responseCode[0], dataObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.call(responseCode[0], null);
                        }
                    } else {
                        callback.call(responseCode[0], null);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.call(responseCode[0], null);
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Token", settings.getToken());
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = null;

                try {
                    // The body is built from data when Volley asks for it, using the ConvertToJson
                    // supplied by the caller.
                    jsonObject = converter.convert(data);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.call(responseCode[0], null);
                }


                return jsonObject.toString().getBytes();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                responseCode[0] = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Creates the queue at most once; later calls keep the existing queue.
     */
    private static void initialiseRequestQueue()
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(CoffeeCounterApplication.getContext());
    }

    public static void getUser(Settings settings, Callback<User> callback)
    {
        getRequest("/users/current", settings, callback,
                new ConvertFromJson<User>()
                {
                    @Override
                    public User convert(JSONObject data) {
                        // A JSONException from User is caught here, so a 200 with an unusable body
                        // reaches the callback as 200 with a null User.
                        try { return new User(data); }
                        catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                });
    }

    public static void getMachines(Settings settings, Callback<List<Machine>> callback)
    {
        getRequest("/machines", settings, callback,
                new ConvertFromJson<List<Machine>>()
                {
                    @Override
                    public List<Machine> convert(JSONObject data) {
                        // Same pattern as getUser: a body that Machine cannot read gives a null
                        // list, not an empty one.
                        try { return Machine.listFromJson(data); }
                        catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                });
    }

    public static void postCoffee(Settings settings, CoffeeData coffeeData, Callback<JSONObject> callback)
    {
        // The coffee is serialised by its own toJson, and the reply object is passed back
        // unchanged.
        postRequest("/coffees/", settings,
                coffeeData,
                new ConvertToJson<CoffeeData>()
                {
                    @Override
                    public JSONObject convert(CoffeeData coffeeData) throws JSONException {
                        return coffeeData.toJson();
                    }
                },
                callback,
                new ConvertFromJson<JSONObject>() {
                    @Override
                    public JSONObject convert(JSONObject data) {
                        return data;
                }
            });
    }

    public static void getCoffees(Settings settings, Callback<List<CoffeeFromApi>> callback, int limit)
    {
        // limit goes into the query string, so getRequest appends the cache breaker with '&'. For
        // example, limit 20 gives "/coffees/?limit=20&cacheBreaker=...".
        getRequest("/coffees/?limit=" + Integer.toString(limit), settings, callback,
                new ConvertFromJson<List<CoffeeFromApi>>()
                {
                    @Override
                    public List<CoffeeFromApi> convert(JSONObject data) {
                        try { return CoffeeFromApi.listFromJson(data); }
                        catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                });
    }

    /**
     * responseCode is the recorded HTTP status, or 400 if none was recorded. object is null
     * whenever the call gave no converted result.
     */
    public interface Callback<T>
    {
        void call(int responseCode, T object);
    }

    /**
     * The implementations shown return null instead of throwing when the JSON does not fit.
     */
    public interface ConvertFromJson<T>
    {
        T convert(JSONObject data);
    }

    /**
     * May throw JSONException when the value cannot be serialised.
     */
    public interface ConvertToJson<T>
    {
        JSONObject convert(T data) throws JSONException;
    }
}
