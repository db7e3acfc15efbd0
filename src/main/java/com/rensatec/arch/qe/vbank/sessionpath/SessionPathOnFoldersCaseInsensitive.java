/*
 * Candidate function that finds a workspace subfolder whose name matches, ignoring case, a path
 * proposed by the other candidate functions. It first evaluates the functions it was given to
 * collect their proposed paths, then scans the workspace's direct subfolders for the first name
 * that matches one of them. A match is returned as invalid, under the folder's on-disk spelling,
 * so it is used when present but triggers a warning.
 */
package com.rensatec.arch.qe.vbank.sessionpath;

import com.rensatec.arch.qe.vbank.TestMetadata;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class SessionPathOnFoldersCaseInsensitive implements Function<TestMetadata, Optional<PathInfo>> {

  private final Path workspacePath;
  private final List<Function<TestMetadata, Optional<PathInfo>>> calculatedPathsFunctions;

  public SessionPathOnFoldersCaseInsensitive(Path workspacePath, List<Function<TestMetadata, Optional<PathInfo>>> calculatedPathsFunctions) {
    this.workspacePath = workspacePath;
    // Copies the list, so functions added to the caller's list afterwards, including this one, are
    // not evaluated here.
    this.calculatedPathsFunctions = new ArrayList<>(calculatedPathsFunctions);
  }

  @Override
  public Optional<PathInfo> apply(TestMetadata metadata) {
    final List<String> proposedPaths = calculatedPathsFunctions.stream()
    .map(f -> f.apply(metadata))
    .filter(Optional::isPresent)
    .map(Optional::get)
    .map(PathInfo::path)
    .collect(Collectors.toList());

    // The folder's actual spelling is returned, not the proposed one, so a later existence check
    // finds it even on case-sensitive file systems.
    return existingSubFolders()
    .filter(sf -> proposedPaths.stream().anyMatch(csf -> csf.equalsIgnoreCase(sf)))
    .findFirst()
    .map(path -> PathInfo.invalidPath(path, String.format("%s match an existing folder using case insensitive comparison!!", path)));
  }

  private Stream<String> existingSubFolders() {
    // Only directories directly under the workspace are listed, not those under any basedir.
    final File[] subFolders = workspacePath.toFile().listFiles(File::isDirectory);
    // listFiles returns null when the path is not a directory or cannot be read; that case is
    // treated as having no subfolders.
    if (subFolders == null) {
      return Stream.empty();
    }
    return Arrays.stream(subFolders).map(File::getName);
  }

}
