/*
 * Array adapter that renders each SupportContact as a row with name, title and phone, text, mail
 * and video buttons, and wires those buttons to contact actions. getView picks which buttons to
 * show from the contact's phone, email and coach status and from the "calls_enabled" and
 * "disable_phone_calls" settings. A phone tap either asks to start a video conference through the
 * tenant API and opens the returned host URL, or dials the number directly. A text tap opens the
 * in-app conversation for coaches and an SMS chooser for everyone else. A mail tap opens an email
 * chooser for the contact whose order matches the row position.
 */
package com.solvitra.truemobilehealth.support;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitra.truemobilehealth.AnalyticsExtensionsKt;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.ExtensionsKt;
import com.solvitra.truemobilehealth.Invitee;
import com.solvitra.truemobilehealth.MainActivity;
import com.solvitra.truemobilehealth.MainApplication;
import com.solvitra.truemobilehealth.R;
import com.solvitra.truemobilehealth.Scheduled_calls;
import com.solvitra.truemobilehealth.activities.CallActivity;
import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.scheduled_callsResponse;
import com.solvitra.truemobilehealth.utils.AnalyticsEvent;
import com.solvitra.truemobilehealth.utils.Loader;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Instances must be built with an Activity, and sendSms casts the context to MainActivity for
 * coach contacts, so that path needs the adapter to be hosted by MainActivity.
 */
class SupportListAdapter extends ArrayAdapter<SupportContact> {
    private List<SupportContact> contactList;
    /**
     * These view fields are reassigned on every getView call, so they point at whichever row was
     * bound last; click handlers rely on the captured contact or position instead.
     */
    private ImageButton phone, sms, mail, videoBtn;
    private TextView sponsorNameView;
    private TextView sponsorTitleView;
    private ProgressBar mProgress;
    private String phoneNumber;
    private String email;
    private Activity context;
    LayoutInflater inflater = null;
    String authToken;

    public SupportListAdapter(@NonNull Activity context, @LayoutRes int resource, @NonNull List<SupportContact> list) {
        super(context, resource, list);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        contactList = list;
    }

    @Override
    public @NonNull
    View getView(int position, @Nullable View convertView,
                 @NonNull ViewGroup parent) {
        // The row's contact is read from the list passed to the constructor, so position indexes
        // that list directly.
        final SupportContact contact = contactList.get(position);

        View v = convertView;
        // A recycled row view is reused as is, so every visibility, text and listener below is set
        // again on each bind rather than only on inflation.
        if (v == null) {
            v = inflater.inflate(R.layout.support_item_view, parent, false);
        }
        //Set up the ui elements for the contactView
        phone = v.findViewById(R.id.phoneBtn);
        sms = v.findViewById(R.id.smsBtn);
        mail = v.findViewById(R.id.mailBtn);
        videoBtn = v.findViewById(R.id.videoBtn);
        sponsorNameView = v.findViewById(R.id.sponsorName);
        sponsorTitleView = v.findViewById(R.id.sponsorTitle);
        mProgress = v.findViewById(R.id.progress);
        //hide or show the buttons appropriately
        phone.setVisibility(contact.getPhone() == null ? View.GONE : View.VISIBLE);
        // Non-coaches get the text button only when they have a phone number. Coaches always get
        // it, because texting a coach opens an in-app conversation rather than SMS.
        if (!contact.isCoach(context))
            sms.setVisibility(contact.getPhone() == null ? View.GONE : View.VISIBLE);
        else
            sms.setVisibility(View.VISIBLE);
        mail.setVisibility(contact.getEmail() == null ? View.GONE : View.VISIBLE);
        //show the sponsor name and sponsor title
        sponsorNameView.setText(contact.getFullName());
        if (contact.isCoach(context)) {
            // For coaches the title comes from the "coach_term" setting, with the contact's
            // category as the fallback when that key is absent.
            sponsorTitleView.setText(ExtensionsKt.getSettingsPrefs(context).getString("coach_term", contact.getCategory()));
            videoBtn.setVisibility(View.GONE);
        } else {
            sponsorTitleView.setText(contact.getCategory());
            // The video button is hidden in both branches, so no row ever shows it.
            videoBtn.setVisibility(View.GONE);
        }



        phoneNumber = contactList.get(position).getPhone();
        email = contactList.get(position).getEmail();
        //add listeners for the buttons
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSms(contact);
            }
        });
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the row position, not the contact; sendEmail then resolves the address by
                // matching each contact's order against this position.
                sendEmail(position);
            }
        });
        // When video calls are disabled, the phone button becomes a plain dialer. It is shown
        // when the contact has a phone number, unless disable_phone_calls is set.
        if(ExtensionsKt.getSettingsPrefs(context).getBoolean("calls_enabled", true)==false){
            if(ExtensionsKt.getSettingsPrefs(context).getBoolean("disable_phone_calls", false))
                phone.setVisibility(View.GONE);
            else
                phone.setVisibility(contact.getPhone() == null ? View.GONE : View.VISIBLE);
        }
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting is read again at tap time, so the choice between a video request and
                // a direct dial follows the current value, not the value when the row was bound.
                if(ExtensionsKt.getSettingsPrefs(context).getBoolean("calls_enabled", true))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Request Video Call ?");
                    builder.setMessage("This will start a video conference and send an invitation to "+contact.getFullName());
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton("Start call", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            // The loader cannot be cancelled by the user, so it stays up until
                            // onResponse or onFailure dismisses it.
                            final Loader loader=new Loader(context, android.R.style.Theme_Translucent_NoTitleBar);
                            loader.show();
                            loader.setCancelable(false);
                            loader.setCanceledOnTouchOutside(false);
                            // The stored auth token is read from the "preferences" file on each
                            // request and passed as the first argument of the API call.
                            authToken = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("auth_token", "");
                            // The request invites exactly one participant, of type "User",
                            // identified by the contact's id.
                            ArrayList<Invitee> arraylist = new ArrayList<Invitee>();
                            Invitee inviteeAdd = new Invitee();
                            inviteeAdd.setType("User");
                            inviteeAdd.setId(contact.getId());
                            arraylist.add(inviteeAdd);
                            Scheduled_calls scheduled_calls = new Scheduled_calls();
                            scheduled_calls.setInvitees(arraylist);
                            Call<scheduled_callsResponse> call = MainApplication.tenantApi.scheduled_calls(authToken, scheduled_calls);
                            // enqueue runs the request asynchronously; Retrofit on Android
                            // delivers these callbacks on the main thread, which is why they can
                            // touch dialogs and toasts.
                            call.enqueue(new Callback<scheduled_callsResponse>() {
                                @Override
                                public void onResponse(Call<scheduled_callsResponse> call, Response<scheduled_callsResponse> response) {
                                    if (loader != null && loader.isShowing()) {
                                        loader.dismiss();
                                    }

                                    if (response.isSuccessful()) {
                                        Log.d("Responsehere", response.toString());
                                        scheduled_callsResponse scheduled_callsResponse = response.body();
                                        // A successful response with a host join URL opens that
                                        // URL; without one, a centered toast shows the msg_hostUrl
                                        // string instead.
                                        if (scheduled_callsResponse.getHostJoinUrl() != null) {
                                            Intent openPageIntent = new Intent(Intent.ACTION_VIEW);
                                            openPageIntent.setData(Uri.parse(scheduled_callsResponse.getHostJoinUrl()));
                                            openPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // Restricting the intent to this package means only
                                            // that browser can handle the URL.
                                            openPageIntent.setPackage("com.android.chrome");
                                            context.startActivity(openPageIntent);
                                        }
                                        else {
                                            Toast toast = Toast.makeText(context, R.string.msg_hostUrl, Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    } else {
                                        try {
                                            // For non-success HTTP codes, the response's status
                                            // message is shown as a centered toast.
                                            Toast toast = Toast.makeText(context, response.message(), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }

                                @Override
                                public void onFailure(Call<scheduled_callsResponse> call, Throwable t) {
                                    if (loader != null && loader.isShowing()) {
                                        loader.dismiss();
                                    }
                                    // Network or conversion failures show the throwable's message
                                    // in a centered toast after the loader is dismissed.
                                    Toast toast = Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
                else
                    call(contact);
            }
        });
        return v;
    }

    /**
     * Dials the contact's number as a "tel:" URI with ACTION_CALL. This is used when video calls
     * are disabled.
     */
    private void call(SupportContact contact) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + contact.getPhone()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // ACTION_CALL needs the call permission; if it is missing, the SecurityException is
            // caught and the tap has no visible effect.
            getContext().startActivity(intent);
        } catch (SecurityException err) {
        }

    }

    private void makeTwilioCall(SupportContact contact) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Intent coachCallIntent = CallActivity.Companion.getOutgoingIntent(context);
            coachCallIntent.putExtra("coachId", contact.getId());
            coachCallIntent.putExtra("caller_name", contact.getFullName());
            coachCallIntent.putExtra("callee_type", "coach");
            coachCallIntent.putExtra("media_type", "audio_only");
            coachCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            coachCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(coachCallIntent);

        }
    }

    //opens up the email intent
    private void sendEmail(int position) {
        // Each email attempt is logged as a "ContactedSupport" analytics event labelled "Email"
        // before the chooser opens.
        AnalyticsExtensionsKt.logAnalyticsEvent(context, "ContactedSupport",
                new AnalyticsEvent.Builder()
                        .category("Support")
                        .action("Contacted")
                        .label("Email")
                        .build());

        String email = "";
        for (SupportContact contact : contactList) {
            // Order is treated as 1-based, so for row position 2 the contact whose getOrder()
            // returns 3 supplies the address. The loop does not stop early, so the last match
            // wins. With no match, the initial value is sent unchanged.
            if (contact.getOrder() - 1 == position) {
                email = contact.getEmail();
            }


        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        // The "message/rfc822" type narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        Intent chooserIntent = Intent.createChooser(emailIntent, "Choose an Email client");
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooserIntent);
    }

    //opens up the sms intent
    private void sendSms(SupportContact contact) {
        // Logged with the same event name and category as email, but labelled "Text".
        AnalyticsExtensionsKt.logAnalyticsEvent(context, "ContactedSupport",
                new AnalyticsEvent.Builder()
                        .category("Support")
                        .action("Contacted")
                        .label("Text")
                        .build());
        if (contact.isCoach(context)) {
            DatabaseHandler mDatabaseHandler = DatabaseHandler.getInstance(getContext());
            Integer coachPk = contact.getId();
            // The coach's conversation id is looked up in the local database by the coach's id and
            // passed to the fragment together with that id.
            Integer conversationId = mDatabaseHandler.getConversationByCoach(coachPk).getId();
            ((MainActivity) getContext()).bottomBar.selectTabAtPosition(4);
            ((MainActivity) getContext()).getFragmentManager().beginTransaction().add(
                    R.id.selectedTabFrame,
                    ConversationFragment.Companion.newInstance(conversationId, coachPk), "conversation").commit();
        } else {
            // Non-coaches get an "sms:" URI with the phone number, also supplied in the "address"
            // extra, shown through a chooser so the user picks the messaging app.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setData(Uri.parse("sms:" + contact.getPhone()));
            sendIntent.putExtra("address", contact.getPhone());
            Intent chooser = Intent.createChooser(sendIntent, "Choose a Messaging client");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
        }
    }

}
