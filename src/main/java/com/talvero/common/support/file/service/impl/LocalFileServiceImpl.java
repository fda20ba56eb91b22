/*
 * Stores uploads on the local disk and is the default when storage.type is absent or local. Public
 * files live under path, and private ones live in a sibling directory with a .private suffix, each
 * with its own URL prefix. Uploads stream into a hidden staging file that is then atomically
 * renamed into place. Open and delete accept only URLs in the generated key shape and resolve them
 * back under the matching root.
 */
package com.talvero.common.support.file.service.impl;

import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.support.file.model.FileUpload;
import com.talvero.common.support.file.service.FileService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(value = "storage.type", havingValue = "local", matchIfMissing = true)
@ConfigurationProperties(prefix = "storage.local")
public class LocalFileServiceImpl implements FileService {

	@Getter
	@Setter
	private String path = "./uploads";

	@Getter
	private Path root;

	private Path privateRoot;

	@PostConstruct
	public void init() throws IOException {
		// Real paths are used so the later startsWith checks compare resolved directories;
		// ./uploads yields uploads and uploads.private side by side.
		root = Files.createDirectories(Path.of(path).toAbsolutePath().normalize()).toRealPath();
		privateRoot = Files.createDirectories(root.resolveSibling(root.getFileName() + ".private")).toRealPath();
		// Refuses startup if the private root resolves inside the public root.
		if (privateRoot.startsWith(root)) throw new IOException("私有目录不能位于公开目录内");
	}

	@Override
	public String getUrl(FileUpload file) {
		return (file.publicRead() ? "/uploads/" : "/private-uploads/") + file.key();
	}

	@Override
	public FileInfo uploadFile(FileUpload file) {
		if (file.size() <= 0L) throw new BusinessException("文件不能为空");
		Path storageRoot = file.publicRead() ? root : privateRoot;
		// The key is taken as an eight-character folder, a slash, then the file name, the shape
		// the URL checks expect.
		String folder = file.key().substring(0, 8);
		String name = file.key().substring(9);
		Path staged = null;
		try {
			Path directory = Files.createDirectories(storageRoot.resolve(folder)).toRealPath();
			// Rejects a folder whose real path leaves the root, for example through a symlink.
			if (!directory.startsWith(storageRoot)) throw new BusinessException("文件路径不合法");
			staged = directory.resolve("." + name + ".upload");
			try (InputStream input = file.content().getInputStream();
					OutputStream output = Files.newOutputStream(staged, StandardOpenOption.CREATE_NEW)) {
				// The buffer is capped at 8192 bytes and is smaller for tiny files; size is
				// positive at this point.
				byte[] buffer = new byte[(int) Math.min(8192L, file.size())];
				long remaining = file.size();
				while (remaining > 0) {
					int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
					if (read <= 0) break;
					output.write(buffer, 0, read);
					remaining -= read;
				}
				// Rejects both a stream shorter than the declared size and extra bytes beyond it.
				if (remaining != 0 || input.read() != -1) {
					throw new BusinessException("文件长度与上传声明不一致");
				}
			}
			Files.move(staged, directory.resolve(name), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException exception) {
			log.error("文件上传失败", exception);
			throw new BusinessException("文件上传失败");
		} finally {
			// After a successful move the staged path is gone, so this only removes leftovers from
			// failed uploads.
			if (staged != null) {
				try {
					Files.deleteIfExists(staged);
				} catch (IOException exception) {
					log.warn("上传临时文件清理失败: {}", staged, exception);
				}
			}
		}
		FileInfo info = new FileInfo();
		info.setName(file.name());
		info.setUrl(getUrl(file));
		return info;
	}

	@Override
	public boolean deleteFile(String filePath) {
		if (filePath == null || !filePath.matches("/(?:uploads|private-uploads)/\\d{8}/[a-f0-9]{32}(?:\\.[a-z0-9]{1,16})?")) return false;
		Path storageRoot = filePath.startsWith("/uploads/") ? root : privateRoot;
		// Strips the prefix segment, so /private-uploads/12345678/abc.png becomes 12345678/abc.png
		// under the private root.
		Path file = storageRoot.resolve(filePath.substring(filePath.indexOf('/', 1) + 1));
		try {
			if (!Files.isDirectory(file.getParent()) || !file.getParent().toRealPath().startsWith(storageRoot)) return false;
			// A leftover staging file for the same name is removed too, and that counts as a
			// deletion.
			boolean staged = Files.deleteIfExists(file.resolveSibling("." + file.getFileName() + ".upload"));
			if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return staged;
			return Files.deleteIfExists(file) || staged;
		} catch (IOException exception) {
			log.error("文件删除失败", exception);
			throw new BusinessException("文件删除失败");
		}
	}

	@Override
	public InputStream openFile(String url) throws IOException {
		if (url == null || !url.matches("/(?:uploads|private-uploads)/\\d{8}/[a-f0-9]{32}(?:\\.[a-z0-9]{1,16})?")) {
			throw new BusinessException("文件路径不合法");
		}
		Path storageRoot = url.startsWith("/uploads/") ? root : privateRoot;
		Path file = storageRoot.resolve(url.substring(url.indexOf('/', 1) + 1));
		// NOFOLLOW_LINKS refuses a symlinked file, and the real-path check keeps the result under
		// its root.
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || !file.toRealPath().startsWith(storageRoot)) {
			throw new BusinessException("文件不存在");
		}
		return Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS);
	}

}
