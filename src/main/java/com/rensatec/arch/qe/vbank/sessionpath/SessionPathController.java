/*
 * Works out the relative folder for stubs or recordings of a test. It builds an ordered list of
 * candidate paths from the test metadata, resolves an optional basedir inside the workspace, and
 * returns the first candidate that already exists there. When recording and nothing exists yet, it
 * falls back to the first valid candidate. Missing workspaces, basedirs escaping the workspace and
 * unresolved cases all yield null.
 */
package com.rensatec.arch.qe.vbank.sessionpath;

import com.rensatec.arch.qe.vbank.DirectorySeparationNormalizer;
import com.rensatec.arch.qe.vbank.TestMetadata;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class SessionPathController {

  private final static InternalLogger log = InternalLoggerFactory.getInstance(SessionPathController.class);

  private SessionPathController() {
  }

  /**
   * The general spec is:
   *  - if there is a basedir, it is resolved inside the workspace and used as the starting path
   *  - the first candidate path that exists under the starting path is used; a warning is logged if it is not valid
   *  - otherwise, on record, the first valid candidate path is used
   *
   * @return a java path to stub or record depending on the onRecord parameter
   * if workspace is <code>null</code> or not correct, then the result is also <code>null</code>
   */
  public static String getNewSessionPath(TestMetadata metadata, Path workspacePath, String basedir, boolean onRecord) {
    // A null or non-existent workspace ends the lookup at once with null.
    if (hasNotWorkspace(workspacePath)) {
      return null;
    }
    final List<PathInfo> paths = getSessionPathCases(metadata, workspacePath);
    // A null basedir means candidates are checked directly under the workspace; otherwise the
    // normalized basedir is resolved against it.
    Path baseIntoWs = Optional
      .ofNullable(basedir)
      .map(DirectorySeparationNormalizer::normalizeDirectoryPath)
      .map(workspacePath::resolve)
      .orElse(workspacePath);
    // Rejects basedirs that escape the workspace, e.g. workspace /ws with basedir ../x normalizes
    // to /x, which does not start with /ws.
    if (!isInsideWorkspace(baseIntoWs, workspacePath)) {
      log.warn("basedir {} is not inside the workspace", basedir);
      return null;
    }

    // Candidate order decides priority: the first one found on disk wins, even if it is marked
    // invalid.
    final Optional<PathInfo> candidate = paths.stream().filter(pi -> baseIntoWs.resolve(pi.path()).toFile().exists()).findFirst();
    
    if (candidate.isPresent()) {
      final PathInfo pathInfo = candidate.get();
      // An invalid match is still returned, only with its warning logged.
      if (Boolean.FALSE.equals(pathInfo.valid())) {
        log.warn(pathInfo.warningMessage());
      }
      // The returned path is relative, built from the raw basedir rather than the normalized one,
      // e.g. basedir tests/a with candidate foo yields tests/a/foo.
      return Optional.ofNullable(basedir).map(d -> Paths.get(d).resolve(pathInfo.path()).toString()).orElse(pathInfo.path());
    } else if (onRecord) {
      // Invalid candidates are skipped here, so a new recording never goes into a folder flagged
      // as invalid.
      Optional<String> recordPath = paths.stream().filter(PathInfo::valid).map(PathInfo::path).findFirst();
      if (recordPath.isPresent()) {
        return Optional.ofNullable(basedir).map(d -> Paths.get(d).resolve(recordPath.get()).toString()).orElse(recordPath.get());
      }
      log.warn("impossible to get a valid folder for recording!");
    }
    // Reached when nothing exists and onRecord is false, or when no valid candidate exists for
    // recording.
    return null;
  }

  public static String getNewSessionPath(TestMetadata metadata, Path workspacePath, boolean onRecord) {
    return getNewSessionPath(metadata, workspacePath, null, onRecord);
  }

  /**
   * Assembles the path functions in priority order and keeps only those that produce a path for
   * this metadata.
   */
  private static List<PathInfo> getSessionPathCases(TestMetadata metadata, Path workspacePath) {
    List<Function<TestMetadata, Optional<PathInfo>>> sessionPaths = new ArrayList<>();
    sessionPaths.add(SessionPaths::pathOnTag);
    sessionPaths.add(SessionPaths::pathOnMetadata);
    sessionPaths.add(SessionPaths::pathOnMetadataFirstAttempt);
    sessionPaths.add(SessionPaths::pathOnMetadataWithoutFeatureName);
    sessionPaths.add(SessionPaths::pathOnDefaultWithoutFeatureNameAndEmptyReplaceChar);
    sessionPaths.add(SessionPaths::pathOnDefaultWithoutFeatureName);
    sessionPaths.add(SessionPaths::pathOnDefaultDefective);
    sessionPaths.add(SessionPaths::pathOnDefault);
    sessionPaths.add(SessionPaths::pathOnTestNameCamelCaseWithoutHashNorFeatureName);
    sessionPaths.add(SessionPaths::pathOnTestNameAsIs);
    // The case-insensitive matcher receives the functions added so far, so it compares against
    // every earlier candidate but not itself.
    if (!hasNotWorkspace(workspacePath)) {
      sessionPaths.add(new SessionPathOnFoldersCaseInsensitive(workspacePath, sessionPaths));
    }
    // Functions returning an empty Optional are dropped, while the order of the rest is kept.
    return sessionPaths.stream()
    .map(f -> f.apply(metadata))
    .filter(Optional::isPresent)
    .map(Optional::get)
    .collect(Collectors.toList());
  }

  private static boolean hasWorkspace(Path workspacePath) {
    return workspacePath != null && workspacePath.toFile().exists();
  }

  private static boolean hasNotWorkspace(Path workspacePath) {
    return !hasWorkspace(workspacePath);
  }

  private static boolean isInsideWorkspace(Path path, Path workspacePath) {
    // Both paths are made absolute and normalized first; startsWith then compares whole name
    // components, so /ws2 does not count as inside /ws.
    return path.toAbsolutePath().normalize().startsWith(workspacePath.toAbsolutePath().normalize());
  }

}
