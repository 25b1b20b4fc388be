/*
 * Checks, under Robolectric, how OrganizationRecyclerViewAdapter shows organizations from a
 * prepared ORMLite query inside a ListRecyclerView: one-letter section titles, name filtering,
 * taps that start OrganizationInfo, and added status rows. The @Before method saves three
 * organizations, builds a plain activity and sets the adapter as both the list's adapter and its
 * item-selected listener, so a click on a child view reaches the adapter. The helpers read texts
 * and click rows by child index, so every assertion assumes each row is a laid-out child of the
 * list.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.OrganizationRecyclerViewAdapter.RowType;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.ListRecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrganizationRecyclerViewAdapterTest {
    private Activity activity;
    private ListRecyclerView list;
    private OrganizationRecyclerViewAdapter adapter;

    @Before
    public void showOrganizations() throws Exception {
        // Three organizations are saved, but the query keeps ids below 3, so only the first two
        // should show; the third shows that the where clause is applied. Only id 2 has a status
        // name, which the status test reads.
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{\"id\":1,\"name\":\"Maple Grove Elementary\"}")));
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{\"id\":2,\"name\":\"Riverside High School\",\"statusName\":\"Delayed\"}")));
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{\"id\":3,\"name\":\"Springfield Parent Association\"}")));
        Dao<Organization, Integer> dao = PLApplication.getHelper().getDao(Organization.class);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListRecyclerView(activity);
        // lt("id", 3): ids 1 and 2 pass, id 3 does not.
        adapter = new OrganizationRecyclerViewAdapter(dao.queryBuilder().where().lt("id", 3).prepare());
        // Without the adapter as listener, performClick on a row would start nothing and tap()
        // would return null.
        list.setOnItemSelectedListener(adapter);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Running the main looper lets pending layout and posted work finish, so the rows exist as
        // children before any test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int row, int id) {
        View view = list.getChildAt(row);
        // A child that is itself a TextView is returned as is and the id is ignored; otherwise the
        // TextView with that id is looked up inside the child.
        return view instanceof TextView ? (TextView) view : (TextView) view.findViewById(id);
    }

    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(i, android.R.id.text1).getText().toString());
        }
        return texts;
    }

    private Intent tap(int row) {
        list.getChildAt(row).performClick();
        // Returns null when the click started no activity, which the header check depends on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void queriedOrganizationsShowUnderSectionTitlesAndFilterByName() {
        // Expected: a title of the first letter before each name, so two organizations give four
        // children, "M" and "R" at 0 and 2.
        assertEquals(Arrays.asList("M", "Maple Grove Elementary", "R", "Riverside High School"), rows());

        // Upper-case "GROVE" is still expected to match "Maple Grove Elementary", so matching
        // ignores case; Riverside and its "R" title drop out.
        adapter.filter("GROVE");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("M", "Maple Grove Elementary"), rows());

        // A null filter clears it; the test expects all four rows back without idling the looper.
        adapter.filter(null);
        assertEquals(4, rows().size());
    }

    @Test
    public void aTapOpensTheOrganizationWithTheDirectoryWhenSet() {
        // Child 3 is Riverside (M, Maple, R, Riverside), so the intent carries organization id 2
        // under "org".
        Intent intent = tap(3);
        assertEquals(OrganizationInfo.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ((Organization) intent.getSerializableExtra("org")).getId());
        assertFalse(intent.hasExtra("directoryID"));

        // Once directoryID is set it is passed as an int extra; child 1 is Maple.
        adapter.directoryID = 7;
        assertEquals(7, tap(1).getIntExtra("directoryID", 0));
        // a header opens nothing
        list.getChildAt(0).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void statusRowsShowTheirStatusText() throws Exception {
        // The start time's offset matches this zone on that day, so the 6:00 in the string is
        // expected as 6:00 AM.
        SettingsManager.setString(Setting.LoginOrgTimezone, "America/Chicago");
        AllStatusRow all = new AllStatusRow();
        all.status = "Closed";
        all.statusDescription = "Snow day";
        all.statusStartTime = "2026-03-03T06:00:00-06:00";
        Organization riverside = DatabaseUtil.queryForId(Organization.class, 2);
        // addRow inserts at the given position ahead of the queried rows: the all-status row at 0,
        // Riverside's status row at 1.
        adapter.addRow(new OrganizationAdapterRow(RowType.ALL_STATUS, all), 0);
        adapter.addRow(new OrganizationAdapterRow(RowType.ORG_STATUS, riverside), 1);
        adapter.notifyDataSetChanged();

        // Expected layout: status, a line break, the description, a middle dot, then "Since" and
        // the formatted start. Id 0 works only because this child is expected to be a TextView
        // itself.
        assertEquals("Closed\nSnow day · Since Mar 3, 6:00 AM", text(0, 0).getText().toString());
        assertEquals("Riverside High School", text(1, android.R.id.text1).getText().toString());
        // A status row puts the organization's status name in text2 under its name.
        assertEquals("Delayed", text(1, android.R.id.text2).getText().toString());
        assertEquals(2, ((Organization) tap(1).getSerializableExtra("org")).getId());
    }
}
