/*
 * Keeps recent search queries as suggestions under the com.motorola.messaging.search authority,
 * recording only the queries.
 */
package com.motorola.messaging.provider;

import android.content.SearchRecentSuggestionsProvider;

public class ConversationsSearchProvider extends SearchRecentSuggestionsProvider {

    public ConversationsSearchProvider(){
        setupSuggestions("com.motorola.messaging.search", DATABASE_MODE_QUERIES);
    }
}
