package com.talvero.common.support.file.service;

import com.talvero.common.support.file.model.FileInfo;

import java.util.List;

public interface FileBinding {
  /**
   * The second overload adds an html argument; both take the business type, the id and a file
   * list.
   */
  void sync(String bizType, String bizId, List<FileInfo> files);
  void sync(String bizType, String bizId, List<FileInfo> files, String html);
  void clear(String bizType, List<String> bizIds);
  void replace(String oldUrl, String newUrl);
  void bind(String id);
  void release(String id);
}
