/*
 * Dialog for adding or editing an SMB slot, built on RenameDialog with an extra panel of address,
 * user, password and domain fields. For an existing slot the constructor fills the fields from its
 * SmbAddress; for a new one it creates a fresh address and starts an IpScanTask on port 445 with
 * the address field. onConfirm writes the trimmed fields into that same address object before the
 * base dialog finishes, and for a new slot also adds an SmbRoot to the list popup's adapter.
 */
package com.mirivo.touch.smb;

import com.mirivo.touch.R;
import android.view.View;
import android.widget.EditText;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.IpScanTask;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;

import java.net.MalformedURLException;

public class SmbEditor extends RenameDialog 
{
    private EditText password;
    private EditText user;
    private EditText url;
    private EditText domain;
    private SmbAddress smbAddress;

    public SmbEditor(ServerListPopup popup, ServerEntry slot)
    {
        super(popup, slot);
        View content = FileManagerActivity.inflateLayout(R.layout.smb_conf);
        contentLayout.addView(content);
        addDivider();
        password = content.findViewById(R.id.password);
        user = content.findViewById(R.id.user);
        url = content.findViewById(R.id.address);
        domain = content.findViewById(R.id.domain);
        if (slot == null) 
        {
            setTitle(R.string.smbAddT);
            smbAddress = new SmbAddress(R.string.smb);
            new IpScanTask(445, url);
        } 
        else 
        {
            setTitle(R.string.smbEdit);
            // Editing works on the slot's own SmbAddress object, so onConfirm changes it in place.
            smbAddress = (SmbAddress) slot.file.getLocation();
            user.setText(smbAddress.user);
            url.setText(smbAddress.host);
            password.setText(smbAddress.password);
            domain.setText(smbAddress.domain);
        }
        buildContent(R.string.showThumbnails2,0);
        // Only new slots set a pending hint, under the key smbH with the smbH message.
        if (slot == null) 
        {
            pendingText = "smbH";
            pendingCode = R.string.smbH;
        }
    }

    @Override
    protected void onConfirm() 
    {
        try 
        {
            smbAddress.user = user.getEditableText().toString().trim();
            smbAddress.host = url.getEditableText().toString().trim();
            smbAddress.password = password.getEditableText().toString().trim();
            smbAddress.domain = domain.getEditableText().toString().trim();
            if (entry == null) 
            {
                // The new root is added before super.onConfirm runs. An edited slot needs no add,
                // because its address was already changed in place.
                owner.adapter.addFile(new SmbRoot(smbAddress));
            }
            super.onConfirm();
        } catch (RuntimeException e) 
        {
            FileManagerActivity.showError(e);
        }
    }

    @Override
    protected Location getSettings() 
    {
        return smbAddress;
    }
}
