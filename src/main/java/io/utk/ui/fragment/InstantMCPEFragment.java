/*
 * Lets the user create a game server through a remote HTTP API and shows the replies in a growing
 * status text. load starts a polling loop that fetches status about once a second. Before a server
 * is created the loop asks for general stats; after createServer stores the returned hash it asks
 * about that server instead. Each callback first checks isLiving, so replies that arrive after the
 * fragment is gone are ignored and the loop ends.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.creator.skin.R;
import io.utk.util.ViewUtils;

public class InstantMCPEFragment extends BaseFragment implements View.OnClickListener {
    private TextView tvStatus;
    private View createView;
    /*
     *  @var String Hash of the created server
     */
    private String hash;

    @Override
    public View init (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_instantmcpe, container, false);
        // Init Views
        createView = ViewUtils.ripple(view.findViewById(io.utk.R.id.layout_instantmcpe_create));
        tvStatus = (TextView) view.findViewById(io.utk.R.id.layout_instantmcpe_status);
        // Set OnClickListener
        createView.setOnClickListener(this);
        return view;
    }

    @Override
    public void load () {
        getStatus();
    }

    @Override
    public void onClick (View view) {
        super.onClick(view);
        switch (view.getId()) {
            case io.utk.R.id.layout_instantmcpe_create:
                createServer();
                break;
        }
    }

    /**
     *  Create a Server
     */
    private void createServer () {
        if(!isLiving())
            return;
        // Create Server
        Ion.with(getActivity())
           .load("http://api.instantmcpe.com/create/")
           .asJsonObject()
           .setCallback(new FutureCallback<JsonObject>() {
                @Override
                @DebugLog
                public void onCompleted (Exception e, JsonObject result) {
                    if(!isLiving())
                        return;

                    // Only a successful request with a true status stores the hash; a network
                    // error appends nothing and leaves hash unchanged, so polling keeps using the
                    // stats endpoint.
                    if(e == null)
                        if(result.get("status").getAsBoolean()) {
                            tvStatus.append("\n" + result.get("data").getAsString());
                            hash = result.get("data").getAsString();
                        } else
                            tvStatus.append("\nFailed to create Server");
                }
           });
    }

    /**
     *  Get Server Stats
     */
    private void getStatus () {
        if(!isLiving())
            return;

        // The empty-hash test picks the endpoint: a null or empty hash queries general stats, and
        // any other value queries the check endpoint for that hash.
        Ion.with(getActivity())
           .load(TextUtils.isEmpty(hash) ? "http://api.instantmcpe.com/getstats/" : "http://api.instantmcpe.com/check/" + hash)
           .asJsonObject()
           .setCallback(new FutureCallback<JsonObject>() {
               @Override
               @DebugLog
               public void onCompleted (Exception e, JsonObject result) {
                   if(!isLiving())
                       return;

                   if(e == null) {
                       // Stats data is read as a plain string, while check data goes through
                       // toString so it is written as JSON text whatever its shape.
                       if(result.get("status").getAsBoolean())
                           if(TextUtils.isEmpty(hash))
                               tvStatus.append("\n" + result.get("data").getAsString());
                           else
                               tvStatus.append("\n" + result.get("data").toString());
                       else
                           tvStatus.append("\nFailed get Status. "+result.get("data").getAsString());
                       // Recheck after some milliseconds
                       tvStatus.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               // Only a reply that arrives without an error schedules the next
                               // poll, 1000 ms later on the status view; a request error schedules
                               // nothing, so the loop stops there.
                               getStatus();
                           }
                       }, 1000);
                   }
               }
           });
    }

    @Override
    public CharSequence actionBarTitle () {
        return "Create a Server";
    }

    @Override
    public CharSequence actionBarSubTitle () {
        return null;
    }

    @Override
    public int actionBarColor () {
        return 0xFFD50000;
    }
}
