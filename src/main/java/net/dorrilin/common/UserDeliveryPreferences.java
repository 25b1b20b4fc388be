/*
 * Lets the user pick, for each message category, which delivery methods and addresses are enabled,
 * then posts the choices back through Api. LoadPreferencesTask fetches a map of address IDs to
 * display strings plus a preferences array, and PrefsAdapter turns each array entry into a
 * Category row. At most one category at a time is expanded, with its address rows placed directly
 * beneath it. Clicks reach onClick through the ViewHolder stored as each view's tag and go to
 * toggleCategory or toggleAddress, which change Category and Address state and notify the adapter.
 * The save menu item rebuilds JSON from that state, refuses to save when a required method has
 * addresses but none enabled, and otherwise runs SavePreferencesTask, which closes the screen when
 * it is done.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDeliveryPreferences extends PLActivity implements View.OnClickListener {

    /**
     * These are the view types returned by getItemViewType; onCreateViewHolder inflates the
     * checkable address row for ADDRESS and the category row with method buttons for anything
     * else.
     */
    private static final int ADDRESS = 1;
    private static final int CATEGORY = 0;
    private PrefsAdapter adapter;
    /**
     * Maps each address ID to its display text. It is filled from the load response before any
     * Category is built, because Category.setupAddresses reads each address's text from here; an
     * ID missing from the map gives null text.
     */
    private Map<Long, String> addresses = new HashMap<>();
    /**
     * Category rows in display order. Only the expanded category has address rows after it, so for
     * every category up to and including that one, its index here equals its position in the
     * adapter rows. toggleAddress and the adapter's expand and collapse rely on this.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * The single category whose address rows are inserted into the adapter, or null when none is
     * expanded; its expanded field names the method being shown.
     */
    private Category currentExpandedCategory;
    private LoadPreferencesTask loadPreferencesTask;
    private SavePreferencesTask savePreferencesTask;
    /**
     * Child 0 shows the list, child 1 the loading text and child 2 the error text.
     */
    private ViewFlipper viewFlipper;

    @Override
    public void onClick(View v) {
        // The tag is the ViewHolder set in configureTagsAndListeners, and item is the row last
        // bound to it, so a recycled holder acts on the row currently on screen.
        ViewHolder vh = (ViewHolder) v.getTag();
        if (vh != null) {
            if (vh.item instanceof Category) {
                toggleCategory((Category) vh.item, v);
            } else if (vh.item instanceof Address) {
                toggleAddress((Address) vh.item);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.delivery_preferences);
        setContentView(R.layout.recycler_list);
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        adapter = new PrefsAdapter();
        adapter.setHasStableIds(false);
        ((ListRecyclerView) findViewById(android.R.id.list)).setAdapter(adapter);
        loadPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.menu_save, 0, R.string.Save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background network call, and a cancelled AsyncTask skips
        // onPostExecute, so neither task touches views or calls finish after destruction.
        if (loadPreferencesTask != null && loadPreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadPreferencesTask.cancel(true);
        }
        if (savePreferencesTask != null && savePreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
            savePreferencesTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            savePreferences();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void toggleAddress(Address address) {
        // The address is flipped first and then tested, so the check sees the state that would
        // result. Example: a category requires sms and has two sms addresses, one enabled;
        // unchecking that one leaves anyEnabled("sms") false, so it is set back to true and the
        // alert is shown, with no adapter update because the row never changed.
        address.enabled = !address.enabled;
        Category category = address.getCategory();
        if (category != null && category.isMethodRequired(address.method) && !category.anyEnabled(address.method)) {
            // Can't toggle off a required delivery method address when none are enabled
            address.enabled = true;
            showRequiredDeliveryMethodAlert(address);
        } else if (category != null) {
            // Update the address and any used to determine the category's icon
            int categoryIndex = categories.indexOf(category);
            // This works because an address is visible only while its category is expanded, so no
            // address rows come before the category. The address row sits at categoryIndex + 1 +
            // its index in the expanded list. Example: a category at row 2 with sms expanded and
            // its second sms address toggled notifies rows 2 and 4.
            int index = category.expandedAddresses().indexOf(address);
            adapter.notifyItemChanged(categoryIndex);
            adapter.notifyItemChanged(categoryIndex + 1 + index);
        }
    }

    public void toggleCategory(Category category, View v) {
        // Maps the tapped button to the method string that is used as Category.expanded and as a
        // JSON field name; taps on any other view do nothing.
        int id = v.getId();
        if (id == R.id.appButton) {
            adapter.toggleCategory(category, "push");
        } else if (id == R.id.phoneButton) {
            adapter.toggleCategory(category, "phone");
        } else if (id == R.id.smsButton) {
            adapter.toggleCategory(category, "sms");
        } else if (id == R.id.emailButton) {
            adapter.toggleCategory(category, "email");
        }
    }

    /**
     * Writes the IDs of the enabled addresses, in list order, as an array under field, and reports
     * whether any were enabled. An empty or all-disabled list still writes an empty array and
     * returns false, so every category object carries all three fields.
     */
    private boolean addEnabledAddresses(JSONObject json, List<Address> addresses, String field) throws JSONException {
        boolean enabled = false;
        JSONArray addressIds = new JSONArray();
        for (Address address : addresses) {
            if (address.enabled) {
                enabled = true;
                addressIds.put(address.deliveryAddressID);
            }
        }
        json.put(field, addressIds);
        return enabled;
    }

    private void loadPreferences() {
        // cancel(false) lets a running request finish but suppresses its onPostExecute, so only
        // the newest task fills the adapter.
        if (loadPreferencesTask != null && loadPreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadPreferencesTask.cancel(false);
        }
        loadPreferencesTask = new LoadPreferencesTask();
        PLUtil.executeSerialAsyncTask(loadPreferencesTask);
    }

    private void savePreferences() {
        JSONObject json = new JSONObject();
        JSONArray preferences = new JSONArray();
        boolean anyPushEnabled = false;
        boolean invalidSelection = false;
        try {
            // Build the preferences JSON
            for (Category category : categories) {
                // Each category becomes one object holding its ID, the push flag and the sms,
                // phone and email ID arrays, added in categories order.
                JSONObject categoryJson = new JSONObject();
                categoryJson.put("messageCategoryID", category.categoryID);
                categoryJson.put("pushNotification", category.push.enabled);
                boolean anySmsEnabled = addEnabledAddresses(categoryJson, category.sms, "sms");
                // A required method blocks saving only when the category has addresses for it,
                // since with an empty list there is nothing to enable. Example: email is required
                // and the single email address is disabled, so invalidSelection is set.
                if (category.isMethodRequired("sms") && !anySmsEnabled && !category.sms.isEmpty()) {
                    invalidSelection = true;
                }
                boolean anyPhoneEnabled = addEnabledAddresses(categoryJson, category.phone, "phone");
                if (category.isMethodRequired("phone") && !anyPhoneEnabled && !category.phone.isEmpty()) {
                    invalidSelection = true;
                }
                boolean anyEmailEnabled = addEnabledAddresses(categoryJson, category.email, "email");
                if (category.isMethodRequired("email") && !anyEmailEnabled && !category.email.isEmpty()) {
                    invalidSelection = true;
                }
                preferences.put(categoryJson);
                if (category.push.enabled) {
                    anyPushEnabled = true;
                }
            }
            json.put("preferences", preferences);
            // Every category is checked before this decision, so a single alert covers any number
            // of invalid categories and nothing is sent.
            if (invalidSelection) {
                // Can't disable all instances of a required delivery method
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Delivery_Method_Required)
                        .setMessage(R.string.delivery_method_missing)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                // The JSON is complete at this point, so the task reads no activity state while it
                // runs.
                savePreferencesTask = new SavePreferencesTask(json, anyPushEnabled);
                PLUtil.executeSerialAsyncTask(savePreferencesTask);
            }
        } catch (JSONException e) {
            // If serialization fails, nothing is sent, no alert is shown and the screen stays
            // open.
            PLLog.error("Error serializing preferences data", e);
        }
    }

    private void showRequiredDeliveryMethodAlert(Address address) {
        // The method is named through requiredMethodString, which gives the email text for email
        // and the phone text for every other method, sms included.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Delivery_Method_Required)
                .setMessage(getString(R.string.You_must_select_at_least_one_placeholder, address.requiredMethodString()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private class LoadPreferencesTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs on the worker thread and waits on the future; a null result is treated by
            // onPostExecute as a failed load.
            return Api.UserDeliveryPreferencesGet(new VolleyFuture<JSONObject>()).getOrNull();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                // Addresses are read before preferences because building each Category looks up
                // address text in the addresses map.
                JSONObject addressesObj = response.optJSONObject("addresses");
                if (addressesObj != null) {
                    Iterator<String> keys = addressesObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Keys must be decimal address IDs, because Long.parseLong throws on
                        // anything else.
                        Long addressID = Long.parseLong(key);
                        String value = addressesObj.optString(key);
                        addresses.put(addressID, value);
                    }
                }
                // A response with no preferences array shows the same error as a missing response;
                // array entries that are not objects are skipped.
                JSONArray prefsArray = response.optJSONArray("preferences");
                if (prefsArray != null) {
                    List<JSONObject> prefsList = new ArrayList<>();
                    for (int i = 0; i < prefsArray.length(); i++) {
                        JSONObject categoryJson = prefsArray.optJSONObject(i);
                        if (categoryJson != null) {
                            prefsList.add(categoryJson);
                        }
                    }
                    adapter.loadPreferences(prefsList);
                    viewFlipper.setDisplayedChild(0);
                } else {
                    ((TextView) findViewById(android.R.id.empty)).setText(R.string.error_occurred);
                    viewFlipper.setDisplayedChild(2);
                }
            } else {
                ((TextView) findViewById(android.R.id.empty)).setText(R.string.error_occurred);
                viewFlipper.setDisplayedChild(2);
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading child until onPostExecute chooses the list child or the error
            // child.
            viewFlipper.setDisplayedChild(1);
        }
    }

    private class SavePreferencesTask extends AsyncTask<Void, Void, Void> {

        private boolean anyPushEnabled;
        private JSONObject data;

        public SavePreferencesTask(JSONObject data, boolean anyPushEnabled) {
            this.data = data;
            this.anyPushEnabled = anyPushEnabled;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The result of the update is not read, so onPostExecute closes the screen once the
            // call returns, whatever the outcome.
            Api.UserDeliveryPreferencesUpdate(data);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            viewFlipper.setDisplayedChild(0);
            finish();
        }

        @Override
        protected void onPreExecute() {
            // Reuses the loading child with the saving text; if that text view is not found, the
            // list stays visible during the save.
            TextView loading = (TextView) viewFlipper.findViewById(R.id.loadingText);
            if (loading != null) {
                loading.setText(R.string.Saving_in_progress);
                viewFlipper.setDisplayedChild(1);
            }
        }
    }

    private class PrefsAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Adapter rows: every Category in categories order, with the expanded category's addresses
         * inserted right after it. These are the same objects held in categories and in each
         * Category's lists, so toggling an Address changes what the next bind shows.
         */
        private List<Row> rows = new ArrayList<>();

        public PrefsAdapter() {
            setHasStableIds(false);
        }

        /**
         * Deletes the row after the category once per address, because each removal shifts the
         * next address into index + 1. expanded is cleared only after expandedAddresses has been
         * read, since clearing it first would make that call return null.
         */
        public void collapseSelectedCategory() {
            if (currentExpandedCategory != null) {
                List<Address> addresses = currentExpandedCategory.expandedAddresses();
                int index = categories.indexOf(currentExpandedCategory);
                for (int i = 0; i < addresses.size(); i++) {
                    rows.remove(index + 1);
                }
                currentExpandedCategory.expanded = "";
                currentExpandedCategory = null;
                notifyItemChanged(index);
                notifyItemRangeRemoved(index + 1, addresses.size());
            }
        }

        /**
         * Collapsing first keeps the rule that only one category has address rows, so
         * categories.indexOf gives the category's row position when the new rows are inserted. The
         * sms, phone and email lists are added by reference, while push is wrapped in a new
         * one-element list.
         */
        public void expandCategory(Category category, String method) {
            if (currentExpandedCategory != null) {
                // Collapse the previously selected category
                collapseSelectedCategory();
            }
            // Expand the category
            category.expanded = method;
            currentExpandedCategory = category;
            List<Address> addresses = category.expandedAddresses();
            int index = categories.indexOf(category);
            rows.addAll(index + 1, addresses);
            notifyItemChanged(index);
            notifyItemRangeInserted(index + 1, addresses.size());
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        /**
         * Replaces everything: the old rows are removed and announced, categories is rebuilt from
         * the JSON in order, and only category rows are added, so the list starts fully collapsed.
         */
        private void loadPreferences(List<JSONObject> prefsList) {
            if (!rows.isEmpty()) {
                int size = rows.size();
                rows.clear();
                notifyItemRangeRemoved(0, size);
            }
            categories.clear();
            for (JSONObject category : prefsList) {
                Category row = new Category(category);
                categories.add(row);
                rows.add(row);
            }
            notifyItemRangeInserted(0, rows.size());
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            rows.get(position).updateView(holder);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout follows getItemViewType. Category rows give categoryName a weight of 3
            // when the screen size's x is at least 600 and 4 otherwise. Fields for views that are
            // absent from the inflated layout stay null in the holder.
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType == ADDRESS ? R.layout.new_list_row_checkable_right : R.layout.user_delivery_option_category_row, parent, false);
            if (viewType != ADDRESS) {
                final Point screenSize = PLUtil.getScreenSize();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.findViewById(R.id.categoryName).getLayoutParams();
                if (screenSize.x >= 600) {
                    params.weight = 3.0f;
                } else {
                    params.weight = 4.0f;
                }
                v.findViewById(R.id.categoryName).setLayoutParams(params);
            }
            ViewHolder vh = new ViewHolder(v);
            vh.configureTagsAndListeners();
            return vh;
        }

        public void toggleCategory(Category category, String method) {
            // Tapping the method already shown on the expanded category collapses it, and any
            // other tap expands this category on that method. Example: sms on A expands A; phone
            // on A collapses it and expands phone; phone again collapses A.
            if (category == currentExpandedCategory && category.expanded.equals(method)) {
                collapseSelectedCategory();
            } else {
                expandCategory(category, method);
            }
        }

    }

    /**
     * One selectable delivery target. categoryID links it back to its Category through
     * getCategory; the push Address stands for the category's push flag and never gets a
     * deliveryAddressID.
     */
    private class Address extends Row {

        public int categoryID;
        public long deliveryAddressID;
        public boolean enabled;
        public String method;
        public String text;

        public Address() {
            type = ADDRESS;
            layoutResID = R.layout.new_list_row_checkable_right;
        }

        /**
         * Searches categories in order and returns the first one with a matching ID, or null when
         * no loaded category has that ID.
         */
        public Category getCategory() {
            for (Category category : categories) {
                if (category.categoryID == categoryID) {
                    return category;
                }
            }
            return null;
        }

        public String requiredMethodString() {
            if ("email".equals(method)) {
                return getString(R.string.email);
            } else {
                return getString(R.string.phone);
            }
        }

        @Override
        public void updateView(ViewHolder vh) {
            vh.item = this;
            vh.checkedTextView.setText(text);
            vh.checkedTextView.setChecked(enabled);
        }
    }

    /**
     * The type field is what getItemViewType returns, so every subclass must set it in its
     * constructor.
     */
    private abstract class Row {

        public int layoutResID;
        public int type;

        public abstract void updateView(ViewHolder vh);

    }

    /**
     * One message category row built from a preferences entry. It owns one push Address, lists of
     * sms, phone and email Addresses, the set of required delivery types, and expanded, which
     * names the method whose addresses are shown and is empty when collapsed.
     */
    private class Category extends Row {

        public List<Address> email = new ArrayList<>();
        public String expanded = "";
        public List<Address> phone = new ArrayList<>();
        public Address push;
        public Set<DeliveryAddress.Type> required;
        public List<Address> sms = new ArrayList<>();
        public String title;
        public int categoryID;

        public Category(JSONObject json) {
            type = CATEGORY;
            layoutResID = R.layout.user_delivery_option_category_row;
            title = json.optString("displayName");
            required = new HashSet<>();
            JSONArray requiredArray = json.optJSONArray("required");
            if (requiredArray != null) {
                for (int i = 0; i < requiredArray.length(); i++) {
                    // Names that fromName does not recognise give null and are dropped, so they
                    // never count as required.
                    DeliveryAddress.Type type = DeliveryAddress.Type.fromName(requiredArray.optString(i));
                    if (type != null) {
                        required.add(type);
                    }
                }
            }
            // categoryID is set before the addresses are built because each Address copies it for
            // getCategory.
            categoryID = json.optInt("messageCategoryID");
            // Add push option
            push = new Address();
            push.method = "push";
            push.text = getString(R.string.Receive_Push_Notification);
            push.categoryID = categoryID;
            push.enabled = json.optBoolean("pushNotification");
            // Add SMS options
            JSONArray addrArray = json.optJSONArray("sms");
            setupAddresses(sms, addrArray, "sms");
            // Add Phone options
            addrArray = json.optJSONArray("phone");
            setupAddresses(phone, addrArray, "phone");
            // Add Email options
            addrArray = json.optJSONArray("email");
            setupAddresses(email, addrArray, "email");
        }

        /*
        Returns true if any address for a selected method is enabled.
         */
        public boolean anyEnabled(String method) {
            // An unrecognised method gives false.
            switch (method) {
                case "sms":
                    return anyEnabled(sms);
                case "push":
                    return push.enabled;
                case "email":
                    return anyEnabled(email);
                case "phone":
                    return anyEnabled(phone);
            }
            return false;
        }

        /**
         * Returns the live list for sms, phone or email, a new one-element list for push, and null
         * when collapsed, so callers use it only on an expanded category.
         */
        public List<Address> expandedAddresses() {
            switch (expanded) {
                case "sms":
                    return sms;
                case "push":
                    return PLUtil.newArrayList(push);
                case "email":
                    return email;
                case "phone":
                    return phone;
            }
            return null;
        }

        /*
        Returns true if the category has any address for the method.
         */
        public boolean hasAddressesForMethod(String method) {
            switch (method) {
                case "sms":
                    return !sms.isEmpty();
                case "push":
                    // Push always counts, so the app button stays visible on every category.
                    return true;
                case "email":
                    return !email.isEmpty();
                case "phone":
                    return !phone.isEmpty();
            }
            return false;
        }

        /*
        Returns true if any address for the method in the category is enabled.
         */
        private boolean anyEnabled(List<Address> addresses) {
            for (Address address : addresses) {
                if (address.enabled) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For sms, phone and email, picks one of four icons from whether the method is required
         * and whether any of its addresses is enabled. Push has two icons, selected or not, and an
         * unrecognised method gives 0.
         */
        private int getMethodImage(String method) {
            if ("push".equals(method)) {
                return push.enabled ? R.drawable.deliverymethod_app_selected : R.drawable.deliverymethod_app_unselected;
            }
            boolean required = isMethodRequired(method);
            switch (method) {
                case "sms":
                    return required
                            ? (anyEnabled(sms) ? R.drawable.deliverymethod_sms_required : R.drawable.deliverymethod_sms_unselected_req)
                            : (anyEnabled(sms) ? R.drawable.deliverymethod_sms_selected : R.drawable.deliverymethod_sms_unselected);
                case "phone":
                    return required
                            ? (anyEnabled(phone) ? R.drawable.deliverymethod_phone_required : R.drawable.deliverymethod_phone_unselected_req)
                            : (anyEnabled(phone) ? R.drawable.deliverymethod_phone_selected : R.drawable.deliverymethod_phone_unselected);
                case "email":
                    return required
                            ? (anyEnabled(email) ? R.drawable.deliverymethod_email_required : R.drawable.deliverymethod_email_unselected_req)
                            : (anyEnabled(email) ? R.drawable.deliverymethod_email_selected : R.drawable.deliverymethod_email_unselected);
            }
            return 0;
        }

        /*
        Returns true if at least one instance of a delivery method is required in this category.
         */
        private boolean isMethodRequired(String method) {
            // Method strings are mapped through DeliveryAddress.Type.fromName; a name it does not
            // map is never required.
            DeliveryAddress.Type type = DeliveryAddress.Type.fromName(method);
            return type != null && required.contains(type);
        }

        /**
         * Builds one Address for each object element, so non-object elements and a missing array
         * add nothing. A missing id or enabled field defaults to 0 or false through optLong and
         * optBoolean, and the text comes from the addresses map.
         */
        private void setupAddresses(List<Address> addresses, JSONArray addrArray, String method) {
            if (addrArray != null) {
                for (int i = 0; i < addrArray.length(); i++) {
                    JSONObject addrJson = addrArray.optJSONObject(i);
                    if (addrJson != null) {
                        Address address = new Address();
                        address.deliveryAddressID = addrJson.optLong("id");
                        address.text = UserDeliveryPreferences.this.addresses.get(address.deliveryAddressID);
                        address.categoryID = categoryID;
                        address.method = method;
                        address.enabled = addrJson.optBoolean("enabled");
                        addresses.add(address);
                    }
                }
            }
        }

        @Override
        public void updateView(ViewHolder vh) {
            vh.item = this;
            vh.textView.setText(title);
            vh.appButton.setImageResource(getMethodImage("push"));
            vh.phoneButton.setImageResource(getMethodImage("phone"));
            vh.smsButton.setImageResource(getMethodImage("sms"));
            vh.emailButton.setImageResource(getMethodImage("email"));
            // The expanded method's button gets a light grey background and the others are
            // transparent, marking which addresses are listed below. Buttons for methods with no
            // addresses are hidden, except push.
            final int selected = PLUtil.getColor(R.color.LightGrey);
            final int unselected = PLUtil.getColor(android.R.color.transparent);
            vh.appButton.setBackgroundColor("push".equals(expanded) ? selected : unselected);
            vh.phoneButton.setBackgroundColor("phone".equals(expanded) ? selected : unselected);
            vh.smsButton.setBackgroundColor("sms".equals(expanded) ? selected : unselected);
            vh.emailButton.setBackgroundColor("email".equals(expanded) ? selected : unselected);
            vh.phoneButton.setVisibility(hasAddressesForMethod("phone") ? View.VISIBLE : View.GONE);
            vh.smsButton.setVisibility(hasAddressesForMethod("sms") ? View.VISIBLE : View.GONE);
            vh.emailButton.setVisibility(hasAddressesForMethod("email") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Serves both layouts; lookups for views that the inflated layout lacks leave those fields
     * null, which is why configureTagsAndListeners checks each one.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        CheckedTextView checkedTextView;
        ImageView appButton;
        ImageView emailButton;
        Row item;
        ImageView phoneButton;
        ImageView smsButton;
        TextView textView;

        public ViewHolder(View view) {
            super(view);
            checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
            textView = (TextView) view.findViewById(R.id.categoryName);
            appButton = (ImageView) view.findViewById(R.id.appButton);
            phoneButton = (ImageView) view.findViewById(R.id.phoneButton);
            smsButton = (ImageView) view.findViewById(R.id.smsButton);
            emailButton = (ImageView) view.findViewById(R.id.emailButton);
        }

        /**
         * Tags each clickable view that is present with this holder and sends its clicks to the
         * activity's onClick. It runs once when the holder is created, while item is refreshed on
         * every bind.
         */
        public void configureTagsAndListeners() {
            if (checkedTextView != null) {
                PLUtil.setTextAppearance(checkedTextView, R.style.TextAppearance_ParentLink_Detail);
                checkedTextView.setTag(this);
                checkedTextView.setOnClickListener(UserDeliveryPreferences.this);
            }
            if (appButton != null) {
                appButton.setTag(this);
                appButton.setOnClickListener(UserDeliveryPreferences.this);
            }
            if (phoneButton != null) {
                phoneButton.setTag(this);
                phoneButton.setOnClickListener(UserDeliveryPreferences.this);
            }
            if (smsButton != null) {
                smsButton.setTag(this);
                smsButton.setOnClickListener(UserDeliveryPreferences.this);
            }
            if (emailButton != null) {
                emailButton.setTag(this);
                emailButton.setOnClickListener(UserDeliveryPreferences.this);
            }
        }
    }

}
