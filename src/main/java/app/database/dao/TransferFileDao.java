/*
 * Declares transfer queue access: lookup by key fields or tid, deletion, paging of tids, insertion
 * and row count.
 */
package app.database.dao;

import java.util.List;

public interface TransferFileDao {

    TransferFile findTransfer(String sourcePath, int userId, long destinationFolder, boolean isCrypto);

    TransferFile findById(int tid);

    void deleteTransfer(String sourcePath, long destinationFolder, boolean isCrypto);

    List<Integer> getTids(int offset, int limit);

    void insert(TransferFile transferFile);

    int count();
}
