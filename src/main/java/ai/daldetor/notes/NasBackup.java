package ai.daldetor.notes;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Writes one backup to the SMB share that NasSettings names, as a new file in share\folder;
 * missing folders of the subfolder path are made first, and an existing file is never replaced.
 */
final class NasBackup {
    private NasBackup() {}

    /** Returns where the file was written, as \\host\share\folder\name. */
    static String upload(JSONObject settings, byte[] backup) throws Exception {
        String host = settings.getString("host");
        String share = settings.getString("share");
        boolean encrypted = KeyBackupEnvelope.isEncrypted(backup) || BackupEnvelope.isEncrypted(backup);
        String name = "daldetor-notes-backup-"
                + new SimpleDateFormat("yyyy-MM-dd-HHmmss-SSS", Locale.ROOT).format(new Date())
                + (encrypted ? ".wwnotes" : ".json");
        try (SMBClient client = new SMBClient(); Connection connection = client.connect(host)) {
            Session session = connection.authenticate(new AuthenticationContext(settings.getString("user"),
                    settings.optString("password").toCharArray(), settings.optString("domain")));
            try (DiskShare disk = (DiskShare) session.connectShare(share)) {
                String path = "";
                for (String part : settings.optString("folder").split("[/\\\\]")) {
                    if (part.trim().isEmpty()) continue;
                    path = path.isEmpty() ? part.trim() : path + "\\" + part.trim();
                    if (!disk.folderExists(path)) disk.mkdir(path);
                }
                String file = path.isEmpty() ? name : path + "\\" + name;
                try (File target = disk.openFile(file, EnumSet.of(AccessMask.GENERIC_WRITE), null,
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_CREATE, null);
                        OutputStream out = target.getOutputStream()) {
                    out.write(backup);
                }
                return "\\\\" + host + "\\" + share + "\\" + file;
            }
        }
    }
}
