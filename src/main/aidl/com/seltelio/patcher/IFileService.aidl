package com.seltelio.patcher;

import android.os.ParcelFileDescriptor;

// The helper service that FileService runs in the elevated process.
interface IFileService {
    ParcelFileDescriptor openRead(String packageName, String relativePath) = 1;
    ParcelFileDescriptor openWrite(String packageName, String relativePath) = 2;
    boolean deleteStateFile(String packageName) = 3;
    long fileSize(String packageName, String relativePath) = 4;
    String installOwnUpdate(in ParcelFileDescriptor apk) = 5;
    String listCombatLogs(String packageName) = 6;
    boolean isRunning(String packageName) = 7;
    String probe(String packageName) = 8;
    int uid() = 9;
    // The transaction that Shizuku reserves for destroying a user service.
    void destroy() = 16777114;
}
