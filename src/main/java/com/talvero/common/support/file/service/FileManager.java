/*
 * Tracks uploaded files as database rows whose state moves through Uploading, Pending, Bound and
 * Deleting, and keeps those states in step with which business records reference each file. Upload
 * inserts an Uploading row, writes the object to storage and then sets the row to Pending, each
 * database step in its own short transaction. The sync, clear, replace, bind and release methods
 * run inside the caller's transaction, lock file rows with FOR UPDATE and choose Bound or Pending
 * from the reference table and the FileReference beans. Delete and the scheduled cleanup mark a
 * row Deleting under a lock, remove the stored object outside any transaction and then delete the
 * row.
 */
package com.talvero.common.support.file.service;

import cn.hutool.crypto.digest.DigestUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.service.AccessService;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.support.file.mapper.StoredFileMapper;
import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.support.file.model.FileUpload;
import com.talvero.common.support.file.model.entity.StoredFile;
import com.talvero.common.support.file.property.StorageProperties;
import com.talvero.common.util.InputLimits;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.io.InputStreamSource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 文件上传下载业务实现。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FileManager implements FileBinding {

	private final StoredFileMapper records;
	/**
	 * Reference rows pairing an owner type and owner id with a file id; synchronize writes them
	 * and findReferenced reads them.
	 */
	private final StoredFileMapper.References links;
	private final FileService storage;
	private final StorageProperties properties;
	private final AccessService access;
	/**
	 * Extra reference sources, asked in their declared order only about files the reference table
	 * did not already show as referenced.
	 */
	private final ObjectProvider<FileReference> references;
	/**
	 * Used to build TransactionTemplate instances, so upload, delete and cleanup can commit each
	 * step on its own.
	 */
	private final PlatformTransactionManager transactions;
	/**
	 * Last file id reached by cleanup; the empty string means the next batch starts from the
	 * lowest id. Only the synchronized cleanup method reads or writes it.
	 */
	private String cleanupCursor = "";

	/** 下载资源仅交给业务调用方输出，文件管理模块不直接依赖 Servlet 响应。 */
	public record Download(String name, long size, InputStreamSource content) {}

	/**
	 * Requires an active transaction, and treats the single owner as a one-element owner list.
	 */
	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	public void sync(String ownerType, String ownerId, List<FileInfo> files) {
		synchronize(ownerType, Collections.singletonList(ownerId), files);
	}

	/**
	 * Adds to the explicit list every public file whose exact address appears in a src or href
	 * attribute of the HTML, then syncs the combined list.
	 */
	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	public void sync(String ownerType, String ownerId, List<FileInfo> files, String html) {
		ArrayList<FileInfo> selected = new ArrayList<>(files);
		HashSet<String> urls = new HashSet<>();
		// 富文本资源只负责提取精确地址，仍统一回到同一套引用同步逻辑处理，避免混合内容绕过权限和状态校验。
		if (html != null && !html.isBlank()) {
			InputLimits.text(html, 1024 * 1024);
			HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
				private void collect(MutableAttributeSet attributes) {
					for (HTML.Attribute key : List.of(HTML.Attribute.SRC, HTML.Attribute.HREF)) {
						Object value = attributes.getAttribute(key);
						// A value is still added while the set holds 100 entries, so a 101st
						// distinct address lands in the set and the size check after parsing
						// rejects the content.
						if (value != null && !value.toString().isBlank() && urls.size() <= 100) {
							urls.add(value.toString());
						}
					}
				}

				@Override
				public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
					collect(attributes);
				}

				@Override
				public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
					collect(attributes);
				}
			};
			try {
				// The final true tells the parser to ignore any charset directive inside the HTML.
				new ParserDelegator().parse(new StringReader(html), callback, true);
			} catch (IOException error) {
				throw new BusinessException("富文本资源解析失败");
			}
			if (urls.size() > 100) {
				throw new BusinessException("每条记录最多 100 个资源地址");
			}
		}
		if (!urls.isEmpty()) {
			// Rows are found by the SHA-256 of each address, then kept only on an exact address
			// match. The info of a public file carries its direct URL, so it passes the URL
			// comparison in synchronize.
			records.selectList(new LambdaQueryWrapper<StoredFile>().eq(StoredFile::getPublicRead, true)
				.in(StoredFile::getUrlHash, urls.stream().map(DigestUtil::sha256Hex).toList()))
				.stream().filter(file -> urls.contains(file.getUrl())).map(this::info).forEach(selected::add);
		}
		// A file named both in the list and in the HTML appears twice, but synchronize collapses
		// ids into sets.
		synchronize(ownerType, Collections.singletonList(ownerId), selected);
	}

	/**
	 * An empty file list drops every reference of the given owners and re-evaluates the states of
	 * the files they held.
	 */
	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	public void clear(String ownerType, List<String> ownerIds) {
		synchronize(ownerType, ownerIds, List.of());
	}

	/** 以事务内最新引用为准同步多对多关系，并只改变托管文件的生命周期状态。 */
	private void synchronize(String ownerType, List<String> ownerIds, List<FileInfo> files) {
		// Owner type must start with a lowercase letter and be at most 64 characters. The call may
		// name up to 1000 owner ids and 100 files; ids are at most 36 characters and each file
		// must carry a URL.
		if (ownerType == null || !ownerType.matches("[a-z][a-z0-9-]{0,63}") || ownerIds == null
				|| ownerIds.isEmpty() || ownerIds.size() > 1000
				|| ownerIds.stream().anyMatch(id -> id == null || id.isBlank() || id.length() > 36)
				|| files == null || files.size() > 100
				|| files.stream().anyMatch(item -> item == null || item.getId() == null
				|| item.getId().isBlank() || item.getId().length() > 36 || item.getUrl() == null)) {
			throw new BusinessException("业务附件标识无效，每条业务记录最多 100 个附件");
		}
		LambdaQueryWrapper<StoredFile.Reference> owner = new LambdaQueryWrapper<StoredFile.Reference>()
			.eq(StoredFile.Reference::getOwnerType, ownerType).in(StoredFile.Reference::getOwnerId, ownerIds);
		// Fetching at most 1001 rows is enough to detect the over-1000 case without loading every
		// reference.
		List<StoredFile.Reference> previous = links.selectList(owner
			.select(StoredFile.Reference::getFileId).last("LIMIT 1001"));
		if (previous.size() > 1000) {
			throw new BusinessException("单批附件引用超过 1000 条，请减少删除记录后重试");
		}
		Set<String> before = previous.stream().map(StoredFile.Reference::getFileId).collect(Collectors.toSet());
		Set<String> after = files.stream().map(FileInfo::getId).collect(Collectors.toSet());
		HashSet<String> ids = new HashSet<>(before);
		ids.addAll(after);
		// When the owners had no references and none are requested, no rows are locked or changed.
		if (ids.isEmpty()) {
			return;
		}
		// 显式加锁后再判断外部引用，消除“无人引用”和“正被业务引用”之间的判定窗口。
		List<StoredFile> locked = records.selectList(new LambdaQueryWrapper<StoredFile>()
			.in(StoredFile::getId, ids).orderByAsc(StoredFile::getId).last("FOR UPDATE"));
		// Ids with no stored row are absent from this map, so the loop below rejects them.
		Map<String, StoredFile> selected = locked.stream().collect(Collectors.toMap(StoredFile::getId, item -> item));
		for (FileInfo value : files) {
			StoredFile file = selected.get(value.getId());
			// The caller must send the URL form that info produces: the direct URL for a public
			// file, or "/api/v1/files/{id}/content" for a private one.
			if (file == null || !info(file).getUrl().equals(value.getUrl())
					|| !Set.of("Pending", "Bound").contains(file.getState())) {
				throw new BusinessException("附件不存在或已失效，请重新上传");
			}
			// Only files this record did not already reference must pass the ownership or
			// permission check.
			if (!before.contains(file.getId())) {
				authorize(file);
			}
		}
		HashSet<String> removed = new HashSet<>(before);
		removed.removeAll(after);
		if (!removed.isEmpty()) {
			// Removal covers all given owner ids, which is how clear drops references for a whole
			// batch.
			links.delete(new LambdaQueryWrapper<StoredFile.Reference>()
				.eq(StoredFile.Reference::getOwnerType, ownerType)
				.in(StoredFile.Reference::getOwnerId, ownerIds)
				.in(StoredFile.Reference::getFileId, removed));
		}
		// New ids are those requested now but absent from the previous references.
		List<StoredFile.Reference> added = after.stream().filter(id -> !before.contains(id)).map(id -> {
			StoredFile.Reference link = new StoredFile.Reference();
			link.setOwnerType(ownerType);
			// 只有单条记录同步时才会新增引用，新增引用归属于该记录。
			link.setOwnerId(ownerIds.get(0));
			link.setFileId(id);
			return link;
		}).toList();
		if (!added.isEmpty()) {
			links.insert(added);
		}
		// Groups ids by target state so at most two update statements run, one for Bound and one
		// for Pending.
		LinkedHashMap<String, List<String>> states = new LinkedHashMap<>();
		// 不再由本记录引用的文件，需确认是否仍被其他业务引用。
		Set<String> referenced = findReferenced(locked.stream()
			.filter(item -> !after.contains(item.getId()))
			.collect(Collectors.toMap(StoredFile::getId, StoredFile::getUrl)));
		// Example: file A was attached, is now removed, and has no other reference, so it moves
		// from Bound to Pending. File B is still listed, so it stays Bound.
		for (StoredFile file : locked) {
			boolean bound = after.contains(file.getId()) || referenced.contains(file.getId());
			String state = bound ? "Bound" : "Pending";
			if (!file.getState().equals(state)) {
				states.computeIfAbsent(state, key -> new ArrayList<>()).add(file.getId());
			}
		}
		states.forEach((newState, changed) -> records.update(null,
			new LambdaUpdateWrapper<StoredFile>().in(StoredFile::getId, changed)
				.set(StoredFile::getState, newState).set(StoredFile::getUpdateAt, LocalDateTime.now())));
	}

	/** 查询文件是否仍被任何业务引用。 */
	private boolean hasReferences(String id, String url) {
		// Reuses the batch lookup with a single entry.
		return !findReferenced(Map.of(id, url)).isEmpty();
	}

	/** 先查引用表，再由各 FileReference 补充查询尚未命中的文件。 */
	private Set<String> findReferenced(Map<String, String> files) {
		// An empty input returns at once, skipping a query with an empty IN list.
		if (files.isEmpty()) {
			return Set.of();
		}
		// Matching reference rows are locked too, so other transactions cannot change them until
		// this one ends.
		Set<String> result = links.selectList(new LambdaQueryWrapper<StoredFile.Reference>()
			.select(StoredFile.Reference::getFileId)
			.in(StoredFile.Reference::getFileId, files.keySet())
			.orderByAsc(StoredFile.Reference::getFileId).last("FOR UPDATE")).stream()
			.map(StoredFile.Reference::getFileId).collect(Collectors.toSet());
		HashMap<String, String> remaining = new HashMap<>(files);
		// Ids already found are removed before each bean is asked. Once nothing remains, later
		// beans are not queried.
		references.orderedStream().forEach(reference -> {
			result.forEach(remaining::remove);
			if (!remaining.isEmpty()) {
				result.addAll(reference.findReferenced(remaining));
			}
		});
		return result;
	}

	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	public void replace(String previousUrl, String nextUrl) {
		// A null or unchanged next URL does nothing. A blank next URL only moves the previous file
		// to Pending.
		if (nextUrl == null || Objects.equals(previousUrl, nextUrl)) {
			return;
		}
		// Blank values are dropped and duplicates removed before hashing.
		List<String> urls = Stream.of(previousUrl, nextUrl)
			.filter(item -> item != null && !item.isBlank()).distinct().toList();
		List<StoredFile> files = urls.isEmpty() ? List.of() : records.selectList(new LambdaQueryWrapper<StoredFile>()
			.in(StoredFile::getUrlHash, urls.stream().map(DigestUtil::sha256Hex).toList())
			.orderByAsc(StoredFile::getId).last("FOR UPDATE"));
		// A non-blank next URL must match a stored row exactly.
		if (!nextUrl.isBlank() && files.stream().noneMatch(item -> item.getUrl().equals(nextUrl))) {
			throw new BusinessException("请先上传有效文件");
		}
		// The file with the next URL becomes Bound after the permission, public and state checks.
		// Any other matched file, the previous one, is set to Pending.
		for (StoredFile file : files) {
			String url = file.getUrl();
			if (url.equals(nextUrl)) {
				authorize(file);
				if (!Boolean.TRUE.equals(file.getPublicRead())) {
					throw new BusinessException("公开图片引用须使用公开上传的文件");
				}
				if (!Set.of("Pending", "Bound").contains(file.getState())) {
					throw new BusinessException("文件不可用，请重新上传");
				}
			}
			records.update(null, new LambdaUpdateWrapper<StoredFile>()
				.eq(StoredFile::getId, file.getId())
				.set(StoredFile::getState, url.equals(nextUrl) ? "Bound" : "Pending")
				.set(StoredFile::getUpdateAt, LocalDateTime.now()));
		}
	}

	/** 多部分文件内容不外扩请求事务；托管和对象记录在短事务中保持一致。 */
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public FileInfo upload(FileUpload upload) {
		// Anonymous uploads are refused before any row is written.
		if (SecurityUtils.getUserId() == null) {
			throw new AccessDeniedException("请先登录");
		}
		StoredFile file = new StoredFile();
		file.setName(upload.name());
		// The URL and its hash are computed before the bytes are stored, so the row can be
		// inserted first.
		file.setUrl(storage.getUrl(upload));
		file.setUrlHash(DigestUtil.sha256Hex(file.getUrl()));
		file.setStorageType(properties.getType());
		file.setObjectKey(upload.key());
		file.setPublicRead(upload.publicRead());
		file.setSize(upload.size());
		file.setContentType(upload.contentType() == null ? "application/octet-stream" : upload.contentType());
		file.setCreateBy(SecurityUtils.getUserId());
		file.setState("Uploading");
		// The Uploading row commits before storage is touched, so a crash during the write leaves
		// a row that cleanup removes after 24 hours.
		new TransactionTemplate(transactions).executeWithoutResult(status -> records.insert(file));
		try {
			storage.uploadFile(upload);
			return new TransactionTemplate(transactions).execute(status -> {
				file.setState("Pending");
				// The update applies only while the row is still Uploading. If another step has
				// changed the state, the count is not 1 and the upload fails.
				if (records.update(null, new LambdaUpdateWrapper<StoredFile>()
					.eq(StoredFile::getId, file.getId()).eq(StoredFile::getState, "Uploading")
					.set(StoredFile::getState, "Pending").set(StoredFile::getUpdateAt, LocalDateTime.now())) != 1) {
					throw new BusinessException("上传状态已变化，请重新上传");
				}
				return info(file);
			});
		} catch (RuntimeException error) {
			// On any failure the row is marked Deleting so cleanup removes the stored object. A
			// failure during this step is attached to the original error, which is what gets
			// thrown.
			try {
				new TransactionTemplate(transactions).executeWithoutResult(status -> records.update(null,
					new LambdaUpdateWrapper<StoredFile>().eq(StoredFile::getId, file.getId())
						.in(StoredFile::getState, "Uploading", "Pending").set(StoredFile::getState, "Deleting")));
			} catch (RuntimeException cleanup) {
				error.addSuppressed(cleanup);
			}
			throw error;
		}
	}

	/** 按地址查询可用文件的信息。 */
	public FileInfo getByUrl(String url) {
		// The lookup uses the address hash; the exact address comparison below decides the match.
		StoredFile file = records.selectOne(new LambdaQueryWrapper<StoredFile>()
			.eq(StoredFile::getUrlHash, DigestUtil.sha256Hex(url)));
		if (file == null || !Objects.equals(file.getUrl(), url)
				|| !Set.of("Pending", "Bound").contains(file.getState())) {
			throw new BusinessException("文件不存在或不可用");
		}
		authorize(file);
		return info(file);
	}

	/** 公开文件返回直链，私有文件返回受权限控制的下载接口地址。 */
	private FileInfo info(StoredFile file) {
		FileInfo info = new FileInfo();
		info.setId(file.getId());
		info.setName(file.getName());
		// Example: a private file with id "f1" gets the URL "/api/v1/files/f1/content" instead of
		// its storage address.
		info.setUrl(Boolean.TRUE.equals(file.getPublicRead()) ? file.getUrl()
			: "/api/v1/files/" + file.getId() + "/content");
		return info;
	}

	/** 仅 Pending 或 Bound 状态的文件允许读取内容。 */
	public Download download(String id) {
		// A missing row and an unavailable state give the same error.
		StoredFile file = records.selectById(id);
		if (file == null || !Set.of("Pending", "Bound").contains(file.getState())) {
			throw new BusinessException("文件不可用");
		}
		// 非上传者需具备文件读取权限。
		if (!Objects.equals(SecurityUtils.getUserId(), file.getCreateBy()) && !access.hasPerm("frame:file:read")) {
			throw new AccessDeniedException("无权下载其他用户文件");
		}
		// Only objects in the currently configured storage type can be opened.
		if (!properties.getType().equals(file.getStorageType())) {
			throw new BusinessException("请通过文件所属存储处理下载");
		}
		// The stream is opened only when the caller reads the content.
		return new Download(file.getName(), file.getSize(), () -> storage.openFile(file.getUrl()));
	}

	/**
	 * Locks and authorizes the row, then marks a Pending or Bound file as Bound.
	 */
	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	public void bind(String id) {
		StoredFile file = lock(id);
		if (!Set.of("Pending", "Bound").contains(file.getState())) {
			throw new BusinessException("文件不可用");
		}
		records.update(null, new LambdaUpdateWrapper<StoredFile>()
			.eq(StoredFile::getId, id).set(StoredFile::getState, "Bound"));
	}

	/**
	 * Fails if the reference table or any FileReference still refers to the file. Otherwise a
	 * Bound file returns to Pending, where cleanup may later remove it.
	 */
	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	public void release(String id) {
		StoredFile file = lock(id);
		if (hasReferences(id, file.getUrl())) {
			throw new BusinessException("文件仍被业务引用");
		}
		if ("Bound".equals(file.getState())) {
			records.update(null, new LambdaUpdateWrapper<StoredFile>().eq(StoredFile::getId, id)
				.set(StoredFile::getState, "Pending")
				.set(StoredFile::getUpdateAt, LocalDateTime.now()));
		}
	}

	/**
	 * Row lock plus permission check, shared by bind and release.
	 */
	private StoredFile lock(String id) {
		StoredFile file = records.selectOne(new LambdaQueryWrapper<StoredFile>()
			.eq(StoredFile::getId, id).last("FOR UPDATE"));
		if (file == null) {
			throw new BusinessException("文件不存在");
		}
		authorize(file);
		return file;
	}

	/** 先在事务内将文件标记为删除中，再在事务外删除存储对象；未完成的删除由清理任务重试。 */
	@Transactional(propagation = Propagation.NEVER)
	public boolean delete(String id) {
		// The first transaction only decides and marks the row. A missing row returns null, and
		// delete still reports true.
		StoredFile file = new TransactionTemplate(transactions).execute(status -> {
			StoredFile row = records.selectOne(new LambdaQueryWrapper<StoredFile>()
				.eq(StoredFile::getId, id).last("FOR UPDATE"));
			if (row == null) {
				return null;
			}
			authorize(row);
			if ("Uploading".equals(row.getState())) {
				throw new BusinessException("文件正在上传，请稍后重试");
			}
			if (!properties.getType().equals(row.getStorageType())) {
				throw new BusinessException("请通过文件所属存储处理删除");
			}
			// A Bound state blocks deletion even when no reference is found.
			if (hasReferences(id, row.getUrl()) || "Bound".equals(row.getState())) {
				throw new BusinessException("文件仍被业务引用，请先解除引用");
			}
			records.update(null, new LambdaUpdateWrapper<StoredFile>()
				.eq(StoredFile::getId, id).set(StoredFile::getState, "Deleting"));
			return row;
		});
		if (file == null) {
			return true;
		}
		// Runs outside any transaction. If it throws, the row stays Deleting and cleanup retries
		// it.
		storage.deleteFile(file.getUrl());
		new TransactionTemplate(transactions).executeWithoutResult(status -> records.deleteById(id));
		return true;
	}

	/** 分批清理删除中或超过 24 小时未更新且无人引用的文件。 */
	@Scheduled(fixedDelayString = "${storage.cleanup-delay:3600000}")
	@Transactional(propagation = Propagation.NEVER)
	public synchronized void cleanup() {
		// Picks up to 50 rows of the configured storage type that are Deleting, or that are
		// Uploading or Pending with no update for 24 hours, ordered by id after the cursor.
		List<StoredFile> pending = records.selectList(new LambdaQueryWrapper<StoredFile>()
			.eq(StoredFile::getStorageType, properties.getType())
			.in(StoredFile::getState, "Uploading", "Pending", "Deleting")
			.and(query -> query.eq(StoredFile::getState, "Deleting").or()
				.lt(StoredFile::getUpdateAt, LocalDateTime.now().minusHours(24)))
			.gt(!cleanupCursor.isEmpty(), StoredFile::getId, cleanupCursor)
			.orderByAsc(StoredFile::getId).last("LIMIT 50"));
		// Example: a batch ending at id "k9" makes the next run start after "k9". An empty batch
		// resets the cursor, so the following run starts from the beginning.
		cleanupCursor = pending.isEmpty() ? "" : pending.get(pending.size() - 1).getId();
		for (StoredFile candidate : pending) {
			try {
				// Each candidate is read again under a lock, because its state, age or references
				// may have changed since the batch query.
				StoredFile selected = new TransactionTemplate(transactions).execute(status -> {
					StoredFile row = records.selectOne(new LambdaQueryWrapper<StoredFile>()
						.eq(StoredFile::getId, candidate.getId()).last("FOR UPDATE"));
					if (row == null || !Set.of("Uploading", "Pending", "Deleting").contains(row.getState())
							|| !("Deleting".equals(row.getState()) || row.getUpdateAt().isBefore(LocalDateTime.now().minusHours(24)))
							|| !properties.getType().equals(row.getStorageType()) || hasReferences(row.getId(), row.getUrl())) {
						return null;
					}
					records.update(null, new LambdaUpdateWrapper<StoredFile>().eq(StoredFile::getId, row.getId())
						.set(StoredFile::getState, "Deleting"));
					return row;
				});
				if (selected == null) {
					continue;
				}
				storage.deleteFile(selected.getUrl());
				new TransactionTemplate(transactions).executeWithoutResult(status -> records.deleteById(selected.getId()));
			} catch (RuntimeException error) {
				// A failure on one file is logged by exception class only, and the loop goes on to
				// the next candidate.
				log.warn("文件清理待重试 id={} error={}", candidate.getId(), error.getClass().getSimpleName());
			}
		}
	}

	/**
	 * The uploader may always act. Anyone else needs the frame:file:delete permission, which this
	 * check requires for every operation that calls it.
	 */
	private void authorize(StoredFile file) {
		if (!Objects.equals(SecurityUtils.getUserId(), file.getCreateBy()) && !access.hasPerm("frame:file:delete")) {
			throw new AccessDeniedException("无权操作其他用户文件");
		}
	}

}
