/*
 * Wipes the locally stored admin programs together with the admin channel each one points to.
 * Every AdminProgram row is fetched by an unfiltered query; for each one, the AdminChannel whose
 * id equals the program's channel id is deleted if found, and then the program itself is deleted.
 */
package chat.tele.android.services;

import android.app.IntentService;
import android.content.Intent;

import chat.tele.android.App;
import chat.tele.android.helpers.database.Database;
import chat.tele.android.models.AdminChannel;
import chat.tele.android.models.AdminProgram;

import java.util.ArrayList;

public class CleanAdminIntentService extends IntentService {

    public CleanAdminIntentService() {
        super("CleanAdminIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This empty instance serves only to reach the table name and the cursor-to-list mapping.
        AdminProgram dummy = new AdminProgram();

        App.debug("CleanAdmin", "Cleaning started");
        ArrayList<AdminProgram> adminPrograms = dummy.fromCursor(Database.instance().fetch(dummy.table(), null, null, null, null, null, null, null));
        for (int i = 0; i < adminPrograms.size(); i++) {
            AdminChannel channel = AdminChannel.findBy("id", adminPrograms.get(i).getChannelId());
            if (channel != null) {
                channel.delete();
            }
            adminPrograms.get(i).delete();
        }
        App.debug("CleanAdmin", "Cleaning completed");
    }
}
