/*
 * Reports file transfer: the join result, files added with size and owner id or removed by id, and
 * each download's outcome with its local path.
 */
package com.gensee.callback;

/**
 * 文件传输通知
 */
public interface IFtCallBack {
    void onFtJoinConfirm(boolean bRet);

    void onFtFileAdd(int id, String name, long size, long ownerId);

    void onFtFileRemove(int id);

    void onFtDownload(int id, String filePath, boolean bRet);
}
