/*
 * Recipient picker whose three fragments share one layout. onCreate hides every fragment but the
 * contact list, then adds one action-bar tab per fragment; each tab shows its fragment when
 * selected and hides it when unselected. Done gathers numbers from the list and recent selections
 * and from each checked group through ContactAccessor, then returns them to the caller.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.contacts.ContactAccessor;
import com.ts.contacts.ContactAccessor.ContactData;
import com.ts.contacts.ContactAccessor.NumberData;

import java.util.ArrayList;
import java.util.Map;

/**
 * Picks recipients from the contacts, their groups and the recent calls, one tab each. Done
 * answers the chosen numbers under "numbers".
 */
public class ContactSelectionActivity extends PassphraseRequiredSherlockFragmentActivity {
  /**
   * This is the id of the single menu item added in onCreateOptionsMenu.
   */
  private static final int MENU_DONE = 1;

  private ContactSelectionListFragment listFragment;
  private ContactSelectionGroupsFragment groupsFragment;
  private ContactSelectionRecentFragment recentFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.contactSelectionActivity);
    listFragment = (ContactSelectionListFragment) getSupportFragmentManager().findFragmentById(ViewIds.contactListFragment);
    groupsFragment = (ContactSelectionGroupsFragment) getSupportFragmentManager().findFragmentById(ViewIds.contactGroupsFragment);
    recentFragment = (ContactSelectionRecentFragment) getSupportFragmentManager().findFragmentById(ViewIds.contactRecentFragment);
    // Only the contact list stays visible at first, matching the first tab, which the action bar
    // selects when it is added.
    getSupportFragmentManager().beginTransaction().hide(groupsFragment).hide(recentFragment).commit();
    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    addTab(StringIds.contactsTab, listFragment);
    addTab(StringIds.groupsTab, groupsFragment);
    addTab(StringIds.recentTab, recentFragment);
  }

  private void addTab(int title, final Fragment fragment) {
    ActionBar actionBar = getActionBar();
    // The platform FragmentTransaction passed to the listener is ignored. The fragments come from
    // the support library, so each callback commits its own support transaction.
    actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
      public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
      }

      public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        getSupportFragmentManager().beginTransaction().hide(fragment).commit();
      }

      // Tapping the current tab again changes nothing.
      public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
      }
    }));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // SHOW_AS_ACTION_ALWAYS keeps Done in the action bar instead of the overflow menu.
    menu.add(Menu.NONE, MENU_DONE, Menu.NONE, StringIds.doneLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every item except Done falls through to the superclass.
    if (item.getItemId() != MENU_DONE) {
      return super.onOptionsItemSelected(item);
    }
    // Numbers are added in this order: list selections, recent selections, then group members.
    // Duplicates are kept, so a number that is both chosen and in a checked group appears twice.
    ArrayList<String> numbers = new ArrayList<String>();
    addNumbers(listFragment.selectedContacts, numbers);
    addNumbers(recentFragment.selectedContacts, numbers);
    for (Object groupId : groupsFragment.selectedGroups.keySet()) {
      // The keys are the group ids that ContactSelectionGroupsFragment.addGroup stores, hence the
      // cast to Long.
      numbers.addAll(ContactAccessor.getInstance().getGroupNumbers(this, (Long) groupId));
    }
    setResult(RESULT_OK, new Intent().putStringArrayListExtra("numbers", numbers));
    finish();
    return true;
  }

  private static void addNumbers(Map selectedContacts, ArrayList<String> numbers) {
    for (Object contact : selectedContacts.values()) {
      // Every number of a selected contact is added, not just one.
      for (NumberData number : ((ContactData) contact).numbers) {
        numbers.add(number.number);
      }
    }
  }
}
