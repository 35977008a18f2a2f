/*
 * Callbacks a download task uses to report start, byte-count progress, finish and errors.
 */
package com.galtano.main.controller;

interface MainViewController$DownloadListener {

  void onError(String msg, Exception e);

  void onFinished(String url, String targetPath, long fileSize);

  void onProgressed(String url, String targetPath, long currentSize, long fileSize);
  
  void onStarted(String url, String targetPath);
}
