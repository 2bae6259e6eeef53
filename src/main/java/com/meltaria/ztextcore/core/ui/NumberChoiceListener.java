/*
 * Handles each tick in a multi-choice dialog over one contact's numbers and keeps that contact's
 * entry in the fragment's selectedContacts in step. The entry is a separate ContactData that holds
 * only the chosen numbers, and it is created on the first check.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.DialogInterface;

import com.ts.contacts.ContactAccessor.ContactData;
import com.ts.contacts.ContactAccessor.NumberData;

final class NumberChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

  final ContactSelectionListFragment fragment;

  private final ContactData contactData;

  public NumberChoiceListener(final ContactSelectionListFragment fragment, final ContactData contactData) {
    this.fragment = fragment;
    this.contactData = contactData;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int index, final boolean checked) {
    
    // Looks up by contact id. Null means none of this contact's numbers is selected yet.
    ContactData data = (ContactData) fragment.selectedContacts.get(this.contactData.id);
    if (data == null) {
      if (!checked) {
        throw new AssertionError(
            "We shouldn't be unchecking data that doesn't exist.");
      }
      data = new ContactData(this.contactData.id,
          this.contactData.name);
      fragment.selectedContacts.put(data.id, data);
    }
    // index is the dialog item position, so the dialog's items must follow the order of
    // contactData.numbers.
    final NumberData numberData = this.contactData.numbers
        .get(index);
    if (!checked) {
      // List.remove matches by equals, so it finds the NumberData that was added from the same
      // list earlier.
      data.numbers.remove(numberData);
    } else {
      data.numbers.add(numberData);
    }
  }
}
