package com.nordeto.jackkicmmusicofalbum;

/**
 * Relays lookup results for one AudioItem to the owning Audio472452.
 */
final class Audio472452LookupCallback implements DialogHost.LookupCallback {
    Audio472452LookupCallback(Audio472452 activity, AudioItem ci) {
       owner = activity;
       item = ci;
    }

    @Override
    public final void onLookupResult(FreeDbRecord r) {
        owner.applyLookupResult(item, r);
    }

    @Override
    public final void onLookupMessage(String str, int errCode) {
        // Only error codes -3 and -1 store the message on the owner; every other code is dropped.
        switch ( errCode ) {
        case -3:
        case -1:
            owner.lookupMessage = str;
            break;
        }
    }

    private final AudioItem item;
    private final Audio472452 owner;
}
