package ai.grazie.code.research.agents.server

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.server.application.Application
import io.ktor.server.routing.RoutingRoot
import io.ktor.server.routing.routing
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable

/**
 * Server-side implementation of file system operations exposed via the API.
 *
 * The server's working directory acts as the base path for all file operations.
 * All file system operations are restricted to the working directory.
 */
object FileSystemApi {

  /**
   * Gets the current working directory.
   */
  object GetWorkingDir : UnitTypedApi<GetWorkingDir.Response> {
    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    override val httpMethod = HttpMethod.Get
    override val path = "/file-system/get-working-dir"

    @Serializable
    data class Response(val workingDir: String)
  }

  /**
   * Sets the working directory to the specified path.
   */
  object SetWorkingDir : TypedApi<SetWorkingDir.Request, Unit> {
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
    override val httpMethod = HttpMethod.Post
    override val path = "/file-system/set-working-dir"

    @Serializable
    data class Request(val workingDir: String)
  }

  /**
   * Lists the contents of the specified directory.
   */
  object ListDirectory : TypedApi<ListDirectory.Request, ListDirectory.Response> {
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    override val httpMethod = HttpMethod.Post
    override val path = "/file-system/list-directory"

    @Serializable
    data class Request(val directory: String)

    @Serializable
    data class Response(val contents: List<String>)
  }

  /**
   * Creates a new directory with the specified name in the given parent directory.
   */
  object CreateDirectory : TypedApi<CreateDirectory.Request, Unit> {
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
    override val httpMethod = HttpMethod.Post
    override val path = "/file-system/create-directory"

    @Serializable
    data class Request(val parentDirectory: String, val name: String)
  }

  /**
   * Creates a new file with the specified name in the given parent directory.
   */
  object CreateFile : TypedApi<CreateFile.Request, Unit> {
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
    override val httpMethod = HttpMethod.Post
    override val path = "/file-system/create-file"

    @Serializable
    data class Request(val parentDirectory: String, val name: String)
  }

  /**
   * Deletes the file with the specified name from the given parent directory.
   */
  object DeleteFile : TypedApi<DeleteFile.Request, Unit> {
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
    override val httpMethod = HttpMethod.Post
    override val path = "/file-system/delete-file"

    @Serializable
    data class Request(val parentDirectory: String, val name: String)
  }

  internal var workingDir: Path? = null

  sealed class ResolvedPath {
    class Success(val path: Path) : ResolvedPath()
    class Error(val message: String) : ResolvedPath()
  }

  /**
   * Validates the relative path and resolves it against the working directory
   */
  fun resolvePath(relativePath: String): ResolvedPath {
    return resolvePathByType(relativePath, null)
  }

  /**
   * Validates and resolves the file path and returns the absolute path
   */
  fun resolveFile(relativePath: String): ResolvedPath {
    return resolvePathByType(relativePath, FileMetadata.FileType.File)
  }

  /**
   * Validates and resolves the directory path and returns the absolute path
   */
  fun resolveDirectory(relativePath: String): ResolvedPath {
    return resolvePathByType(relativePath, FileMetadata.FileType.Directory)
  }

  /**
   * Returns the working directory if it has been set.
   */
  fun resolveWorkingDir(): ResolvedPath {
    return resolveDirectory("")
  }

  private fun resolvePathByType(relativePath: String, fileType: FileMetadata.FileType?): ResolvedPath {
    val workingDir = workingDir
    if (workingDir == null) return ResolvedPath.Error("Working dir is null")

    val path = workingDir.resolve(relativePath).normalize()

    return when {
      !path.exists() -> ResolvedPath.Error("File does not exist")
      !path.isReadable() -> ResolvedPath.Error("Insufficient permissions to read the file")
      fileType == FileMetadata.FileType.File && !path.isRegularFile() -> ResolvedPath.Error("Provided path is not a file")
      fileType == FileMetadata.FileType.Directory && !path.isDirectory() -> ResolvedPath.Error("Provided path is not a directory")
      !path.startsWith(workingDir.normalize()) -> ResolvedPath.Error("Not allowed to access directories outside the working dir")
      else -> ResolvedPath.Success(path)
    }
  }

  /**
   * Converts an absolute file path to a path relative to the current working directory.
   */
  fun relativize(path: String): ResolvedPath {
    val workingDir = workingDir
    return if (workingDir != null) {
      ResolvedPath.Success(workingDir.relativize(Paths.get(path)))
    } else {
      ResolvedPath.Error("")
    }
  }

  fun setup(application: Application): RoutingRoot = with(application) {
    routing {
      FileSystemApiRoutes(this)
    }
  }

  internal val logger: MPPLogger = LoggerFactory.create(FileSystemApi::class)
}
