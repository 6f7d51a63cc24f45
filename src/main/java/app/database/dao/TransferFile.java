/*
 * Plain record of one queued file transfer, holding where it comes from, where it goes, its user,
 * operation and flags, plus optional text columns; equals decides whether two records describe the
 * same transfer.
 */
package app.database.dao;

public class TransferFile {

    public int tid;

    public int userId;

    public int opCode;

    public String sourcePath;

    public long destinationFolder;

    public boolean isCrypto;

    public boolean doOverwrite;

    public String uriSourcePath;

    public long fileSize;

    public String fileName;

    public long downloadId;

    public long ovFileId;

    public long rootId;

    public String dirPath;
    public String aux1;
    public String aux2;
    public String aux3;

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TransferFile)) {
            return false;
        }

        TransferFile file = (TransferFile) object;
        // Source path, URI, destination folder, user, operation, crypto flag and root must all
        // agree; tid, doOverwrite, fileSize, fileName, downloadId, ovFileId, dirPath and the aux
        // fields are ignored. Paths and URI must be non-null and destination and user nonzero on
        // both sides, so a record without a uriSourcePath equals no other, while opCode, isCrypto
        // and rootId match even at 0 or false. For example, two records that differ only in
        // fileSize are equal.
        boolean filePathEqual = false;
        boolean operationEqual = false;
        boolean destinationEqual = false;
        boolean userIdEqual = false;
        boolean cryptoFlagEqual = false;
        boolean uriEqual = false;
        boolean rootIdEqual = false;

        if (sourcePath != null && file.sourcePath != null) {
            if (sourcePath.equals(file.sourcePath)){
                filePathEqual = true;
            }
        }

        operationEqual = opCode == file.opCode;

        if (destinationFolder != 0 && file.destinationFolder != 0) {
            if (destinationFolder == file.destinationFolder){
                destinationEqual = true;
            }
        }

        if (userId != 0 && file.userId != 0) {
            if (userId == file.userId){
                userIdEqual = true;
            }
        }

        cryptoFlagEqual = isCrypto == file.isCrypto;

        if (uriSourcePath != null && file.uriSourcePath != null) {
            if (uriSourcePath.equals(file.uriSourcePath)){
                uriEqual = true;
            }
        }

        rootIdEqual = rootId == file.rootId;

        return filePathEqual && destinationEqual && userIdEqual && operationEqual
                && cryptoFlagEqual && uriEqual && rootIdEqual;
    }
}
