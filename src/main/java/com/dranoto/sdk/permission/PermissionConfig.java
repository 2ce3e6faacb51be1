/*
 * Reads a permission screen theme from an XML resource: an optional background drawable from a
 * PermissionTheme element and, for each permission element, an icon, subject and description. Each
 * entry is stored in a Bundle as a Parcelable under the element's name. PermissionFragment matches
 * that name against the last segment of a permission group name, such as "CAMERA". The constructor
 * walks the parser once, from its current event to the end of the document. The config counts as
 * loaded only if that walk finishes without an exception.
 */
package com.dranoto.sdk.permission;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.dranoto.sdk.theme.PangTheme;

import org.xmlpull.v1.XmlPullParser;

public class PermissionConfig extends PangTheme {
    /**
     * Stays -1 when the attribute is missing; the fragment applies it only when it is greater than
     * zero.
     */
    @DrawableRes int backgroundRes;

    private Bundle entries = new Bundle();

    public PermissionConfig(@NonNull XmlResourceParser parser) {
        try {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                String tag = null;
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("PermissionTheme")) {
                        backgroundRes = parser.getAttributeResourceValue(null, "background", -1);
                    }

                    if (tag.equals("permission")) {
                        String group = parser.getAttributeValue(null, "name");
                        // A permission element without a name is skipped; advancing here and
                        // continuing bypasses the parser.next at the end of the loop, which would
                        // otherwise skip an extra event.
                        if (group == null || group.length() == 0) {
                            parser.next();
                            continue;
                        }

                        PermissionEntry entry =  new PermissionEntry();
                        entry.iconRes = parser.getAttributeResourceValue(null, "icon", -1);

                        // A value starting with '@' is a string resource id
                        String value = parser.getAttributeValue(null, "desc");
                        if (value != null) {
                            // Example: desc="@123" stores resource id 123, desc="Camera access" is
                            // stored as text, and a lone "@" or an empty value sets neither;
                            // non-numeric text after "@" makes parseInt throw, which ends the
                            // whole parse and leaves the config unloaded.
                            if (value.length() > 1 && value.charAt(0) == '@') {
                                entry.descRes = Integer.parseInt(value.substring(1));
                            } else if (value.length() > 0){
                                entry.description = value;
                            }
                        }
                        value = parser.getAttributeValue(null, "subject");
                        if (value != null) {
                            if (value.length() > 1 && value.charAt(0) == '@') {
                                entry.subjectRes = Integer.parseInt(value.substring(1));
                            } else if (value.length() > 0){
                                entry.subject = value;
                            }
                        }

                        // A later element with the same name replaces the earlier entry.
                        entries.putParcelable(group, entry);
                    }
                }

                parser.next();
            }

            // Reached only when the whole document was read without an exception.
            setLoaded(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    PermissionEntry getEntry(String group) {
        // Returns null for a group that has no entry.
        return entries.getParcelable(group);
    }

    /**
     * Display data for one permission group; -1 in a resource field means unset, and readers check
     * for a value above zero before using it.
     */
    static final class PermissionEntry implements Parcelable {
        public static final Creator CREATOR = new Creator() {
            @Override
            public PermissionEntry createFromParcel(Parcel in) {
                return new PermissionEntry(in);
            }

            @Override
            public PermissionEntry[] newArray(int size) {
                return new PermissionEntry[size];
            }
        };
        @DrawableRes
        private int iconRes = -1;
        @StringRes
        private int descRes = -1;
        private String description;
        @StringRes private int subjectRes = -1;
        private String subject;

        private PermissionEntry() {
        }

        private PermissionEntry(Parcel parcel) {
            readFromParcel(parcel);
        }

        int getIconRes() {
            return iconRes;
        }

        int getDescRes() {
            return descRes;
        }

        String getDescription() {
            return description;
        }

        int getSubjectRes() {
            return subjectRes;
        }

        String getSubject() {
            return subject;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The field order must match readFromParcel exactly, since the parcel is read back in
            // sequence.
            parcel.writeInt(iconRes);
            parcel.writeInt(descRes);
            parcel.writeString(description);
            parcel.writeInt(subjectRes);
            parcel.writeString(subject);
        }

        private void readFromParcel(Parcel parcel) {
            iconRes = parcel.readInt();
            descRes = parcel.readInt();
            description = parcel.readString();
            subjectRes = parcel.readInt();
            subject = parcel.readString();
        }
    }

}
