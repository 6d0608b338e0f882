/*
 * Shows the recipients of a cached group conversation as a list. The conversation is found from
 * the "contacts" string array in the launching intent. onCreate loads the conversation's recipient
 * list and closes at once if there is no action bar or fewer than two recipients. Otherwise it
 * sets the title and subtitle, installs the adapter and registers this activity as a contact
 * listener. The adapter reads mContactList on every call, so rows follow its current contents.
 * Tapping a row opens the compose screen for that contact's address and closes this screen.
 */
package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.conversation.Conversation;

/***
 * This activity shows all the contacts in a group conversation.
 *
 */
public class ListContactsActivity extends ListActivity implements Contact.ContactUpdateListener {

  /**
   * Stays null unless a cached conversation matching the intent's contacts is found. Later methods
   * read it without a null check, so they rely on onCreate having closed the activity in that
   * case.
   */
  private ContactList mContactList;
  private ActionBar mActionBar;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    Intent intent = getIntent();
    String[] contacts = intent.getStringArrayExtra("contacts");
    if (contacts != null) {
      Conversation conv = Conversation.getCached(contacts);
      if (conv != null) {
        mContactList = conv.getRecipients();
      }
    }
    mActionBar = getActionBar();
    // A missing list or one with a single recipient gives no group to show, so the activity closes
    // before any layout is inflated.
    if (mActionBar == null || mContactList == null || mContactList.size() <= 1) {
      finish();
    } else {
      mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
          ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
              | ActionBar.DISPLAY_SHOW_TITLE);
      mActionBar.setTitle(mContactList.getFormattedListName(this));
      // The subtitle puts the recipient count into the group_secondary_info string resource.
      mActionBar.setSubtitle(getString(R.string.group_secondary_info, mContactList.size()));
      setContentView(R.layout.list_contacts_activity);
      setListAdapter(new ContactListAdapter(this));
      // The listener is registered only on this path; onStop removes it.
      mContactList.addListener(this);
      ListView listView = getListView();
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Row positions map straight into mContactList, because getCount returns that list's
          // size.
          Intent newIntent = new Intent(ListContactsActivity.this, ComposeMessageActivity.class);
          newIntent.putExtra("address",
              mContactList.get(position).getAddress());
          startActivity(newIntent);
          finish();
        }
      });
    }
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onStop() {
    super.onStop();
    mContactList.removeListener(this);
    // Finishing on stop means leaving the app never comes back to this list.
    finish();
  }

  private static class ViewHolder {
    QuickContactBadge avatar;
    TextView name;
    TextView address;
  }
  
  private class ContactListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    public ContactListAdapter(final Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return mContactList.size();
    }

    /**
     * getItem and getItemId both return the position itself; getView looks up the contact in
     * mContactList by position instead.
     */
    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Contact contact = mContactList.get(position);
      ViewHolder holder;
      // Rows are recycled. A new row is inflated once and its child views are stored in a
      // ViewHolder tag, so reused rows skip the findViewById lookups.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.contact_list_view, null);
        holder = new ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.contact_name_id);
        holder.address = (TextView) convertView.findViewById(R.id.contact_address_id);
        holder.avatar = (QuickContactBadge) convertView.findViewById(R.id.contact_avatar_id);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      
      holder.name.setText(contact.getName());
      holder.avatar.setImageBitmap(contact.getAvatar());
      

      // Contacts stored in the address book get a direct badge link and a visible address. For any
      // other contact the address is hidden. Its badge then looks the contact up by email or by
      // messagable phone number, and is cleared for an online album or an address that is neither.
      if (contact.existsInDatabase()) {
        holder.avatar.assignContactUri(contact.getUri());
        holder.address.setText(contact.getFormattedAddress());
        holder.address.setVisibility(View.VISIBLE);
      } else {
        holder.address.setVisibility(View.GONE);
        if (!contact.isOnlineAlbum()) {
          if (contact.isEmail()) {
            holder.avatar.assignContactFromEmail(contact.getAddress(), true);
          } else if (contact.isMessagableNumber()) {
            holder.avatar.assignContactFromPhone(contact.getAddress(), true); 
          } else {
            holder.avatar.assignContactUri(null);
          }
        } else {
          holder.avatar.assignContactUri(null);
        }
      }

      return convertView;
    }
  }

  @Override
  public void onContactInvalidated(Contact contact) {
    // just refreshes the invalidated contact
    contact.refresh(false);
  }

  @Override
  public void onContactUpdated(Contact contact) {
    // just need to update the title bar in case the group participants changed;
    // the list itself reads the contacts dynamically.
    mActionBar.setTitle(mContactList.getFormattedListName(this));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the home/up item is handled. True is returned for every item, so none falls through to
    // the default menu handling.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
    }
    return true;
  }
}
