/*
 * Value type pairing an ad space id with a session id. It is built through an AutoValue-generated
 * builder and printed by toString as the two parts joined by a colon. create parses such a string
 * against an expected ad space id and returns null for any input it rejects.
 */
package com.smaato.sdk.ub;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

import java.util.Objects;

@AutoValue
@AutoValue.CopyAnnotations
public abstract class UbId {
    UbId() {
    }

    @NonNull
    public static Builder builder() {
        return new AutoValue_UbId.Builder();
    }

    // Expects the form "adSpaceId:sessionId"
    @Nullable
    public static UbId create(@NonNull String adSpaceId, @Nullable String ubId) {
        Objects.requireNonNull(adSpaceId, "'adSpaceId' specified as non-null is null");
        if (TextUtils.isEmpty(ubId)) {
            return null;
        }
        // For "space1:abc" the split gives two parts. "space1" yields one part and "a:b:c" three,
        // so both are rejected. For "space1:" split drops the trailing empty part, leaving one
        // element, so it also fails the length check.
        String[] components = ubId.split(":");
        if (components.length != 2) {
            return null;
        }
        String adSpaceIdComponent = components[0];
        String sessionIdComponent = components[1];
        if (TextUtils.isEmpty(sessionIdComponent)) {
            return null;
        }
        // The prefix must match the expected id ignoring case, and the stored ad space id is the
        // caller's argument rather than the parsed text.
        if (!adSpaceId.equalsIgnoreCase(adSpaceIdComponent)) {
            return null;
        }
        return UbId.builder()
                .adSpaceId(adSpaceId)
                .sessionId(sessionIdComponent)
                .build();
    }

    @NonNull
    public abstract String adSpaceId();

    @NonNull
    public abstract String sessionId();

    @NonNull
    @Override
    public String toString() {
        return adSpaceId() + ":" + sessionId();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        public abstract Builder adSpaceId(String adSpaceId);

        public abstract Builder sessionId(String sessionId);

        public abstract UbId build();
    }
}
