/*
 * Static helpers that read and set Unix permissions through a root shell, unpack and build zip
 * archives, and copy streams. getAccessRights runs `ls -ld` on a path and turns its symbolic mode
 * into three octal digits. setFileAccessRights runs remount, ownership and chmod commands, then
 * calls getAccessRights to check that the mode took effect. Both turn the logger off while they
 * run and restore its earlier enabled state on every exit from their try blocks. unzip rejects
 * entries that resolve outside the target folder, and zipFiles stores every file under its bare
 * name.
 */
package app.fileutils;

import info.ellefen.logging.AppLogger;
import info.ellefen.logging.Console;
import info.ellefen.logging.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import app.error.AppException;
import app.error.AppRuntimeException;
import app.error.ArchiveException;
import app.error.RootAccessException;

public abstract class FileUtils {
	
	// Wraps a path in single quotes for the shell, escaping any quotes it contains.
	private static String shellQuote(String path) {
		// For example, a'b becomes 'a'\''b', which the shell reads as one argument; a null path
		// yields 'null'.
		return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Returns the mode as three octal digits such as "750", or null when any Exception occurs
	 * after the root check starts. A null logger throws AppRuntimeException instead.
	 */
	public static String getAccessRights(AppLogger lg, AccessibleFile fh) {
		if (lg == null) {
			throw new AppRuntimeException(null, "Невозможно использовать объект ЛОГИРОВАНИЕ в функции _get_access_right");
		} else {
			boolean lgEn = lg.isEnabled();
			// The earlier enabled state is kept in lgEn and put back in the finally block, even
			// when an exception ends the method.
			lg.setEnabled(false);
			lg.logDebug(lg, "Запущена функция _get_access_right");
			try {
				if (!lg.isRooted()) {
					throw new RootAccessException("Попытка определения прав файла при отсутствии ROOT прав в _get_access_right.");
				} else {
				
					lg.logDebug(lg, "Поступил запрос на получение текущих прав доступа для: " + fh);
                    // A missing handle throws NullPointerException, which the outer catch logs and
                    // turns into a null result.
                    if (fh == null || fh.equals("null")) {
						throw new NullPointerException("Не передан путь.");
                    }
					if (fh.getParentFile()==null) {
						new AccessibleFile(lg, "/");
					}
					
					Console.Result result;
					try {
						// Quoting keeps paths that contain spaces or quotes as a single argument
						// to ls.
						String command = "ls -ld " + shellQuote(fh.getPath(false));
						result = command != null ? Console.Runner.exec(command) :
							null;
						if (result != null) {
							// A non-zero exit throws RootAccessException, but the catch below
							// rewraps it in AppException. An OutOfMemoryError goes to the logger's
							// handler and is then rethrown.
							if (!(result.exitCode == 0)) {
								throw new RootAccessException("Неудача чтения содержимого директории предка через консоль: " + lg.nullToEmpty(result.error));
							}
						} else {
							throw new AppException("Неудача чтения содержимого директории предка через консоль.");
						}
					} catch (OutOfMemoryError err) {
						lg.handleOutOfMemory(err);
						throw err;
					} catch (Exception err) {
						throw new AppException("Ошибка считывания : " + err);
					}
					String output;
					if (result != null) {
						output = result.output;
					} else {
						output = null;
					}
					String tok;
					if (output != null) {
						// Takes the first space-separated field and drops its type character, so
						// "drwxr-x---" becomes "rwxr-x---".
						tok = output.split(" ")[0].substring(1);
					} else {
						throw new NullPointerException("Ошибка получения содержимого директории предка.");
					}
					
					// Convert each rwx triple of the listing into its octal digit
					String accRights = "";
					int end;
					String part;
					// start takes the values 0, 3 and 6, so only the nine mode characters are read
					// and a trailing ACL mark is ignored. A field shorter than nine characters
					// makes substring throw, which leads to a null result.
					for (int start = 0; start < 9; start = end) {
						end = start + 3;
						char[] parts = tok.substring(start, end).trim().toCharArray();
						part = new String(parts);
						// The case-insensitive comparison lets ls's lowercase letters match these
						// patterns. "rwx", "r-x" and "---" give 7, 5 and 0, so the result is
						// "750". Setuid or sticky letters such as 's' or 't' reach the final else
						// and end in a null result.
						if (part.compareToIgnoreCase("---") == 0) {
							accRights = accRights + "0";
						} else if (part.compareToIgnoreCase("--X") == 0) {
							accRights = accRights + "1";
						} else if (part.compareToIgnoreCase("-W-") == 0) {
							accRights = accRights + "2";
						} else if (part.compareToIgnoreCase("-WX") == 0) {
							accRights = accRights + "3";
						} else if (part.compareToIgnoreCase("R--") == 0) {
							accRights = accRights + "4";
						} else if (part.compareToIgnoreCase("R-X") == 0) {
							accRights = accRights + "5";
						} else if (part.compareToIgnoreCase("RW-") == 0) {
							accRights = accRights + "6";
						} else if (part.compareToIgnoreCase("RWX") == 0) {
							accRights = accRights + "7";
						} else {
							throw new AppException("При получении прав доступа к директории получен токен " + part + ".");
						}
					}
					lg.logDebug(lg, "Прочитаны права директории " + fh.getPath(true) + ": " + accRights);
                    return accRights;
				}
			} catch (OutOfMemoryError err) {
				// Only OutOfMemoryError passes through. Every other exception is logged and
				// becomes a null return.
				throw err;
			} catch (Exception err) {
				lg.logDebug(lg, "Сбой функции определения прав доступа к объекту: " + err);
                return null;
			} finally {
				lg.setEnabled(lgEn);
			}
		}
	}
	/**
	 * Extracts every entry of zipFile under location, creating that folder if needed. Any
	 * Throwable, including an entry rejected by the bounds check, is rethrown as ArchiveException
	 * with the cause's text.
	 */
	@SneakyThrows
	public static void unzip(String zipFile , String location) {
		try {
			if (!location.endsWith("/")) {
				location = location + "/";
			}
			File f = new File(location);
			if (f.isDirectory() == false) {
				f.mkdirs();
			}
			String basePath = f.getCanonicalPath();
			// The trailing separator stops a sibling folder from passing the check, so
			// "/data/output/x" is not accepted under "/data/out".
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					String path = location + ze.getName();
					String entryPath = new File(path).getCanonicalPath();
					// An entry such as "../x" resolves above the base and aborts the extraction.
					// Files written before that entry stay on disk.
					if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
						throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
					}

					if (ze.isDirectory()) {
						File unzipFile = new File(path);
						if (unzipFile.isDirectory() == false) {
							unzipFile.mkdirs();
						}
					} else {                        
						// An entry's folders are created even when the archive has no entry for them
						new File(path).getParentFile().mkdirs();
						// Existing files are overwritten, not appended to.
						FileOutputStream fout = new FileOutputStream(path, false);
						try {
							int ch;
							// read returns -1 at the end of the current entry, not of the archive,
							// so each file receives only its own bytes.
							while ((ch = zin.read()) != -1) {
								fout.write(ch);
							}
							zin.closeEntry();
						} finally {
							fout.close();
						}
					}
				}
			} finally {
				zin.close();
			}
		} catch (Throwable e) {
			throw new ArchiveException("EllefenAndroidFileUtils::_unzip(): \n" + e);
		}
	}
	/**
	 * Copies in 100 KB chunks and closes both streams when input ends. A null stream throws
	 * NullPointerException, which the IOException catch does not wrap.
	 */
	@SneakyThrows
	public static void copyData(InputStream in, OutputStream out) {
		try {
			if (in == null || out == null) { 
				throw new NullPointerException("stream is null"); 
			} else {
				byte[] buf = new byte[102400]; 
				while(true){ 
					// Flush the output after roughly every megabyte copied
					long recordSize = 0;
					while(true){ 
						int b = in.read(buf); 
						if (!(b >= 0)) {
							out.close();
							in.close();
							return;
						}
						recordSize += b;
						out.write(buf, 0, b);
						// recordSize counts bytes since the last flush. With full 102400-byte
						// reads, the eleventh read brings the total to 1126400, which is over
						// 1048576, so the stream is flushed. The break then resets the count to
						// zero.
						if (!(recordSize > 1024*1024)) {
							continue;
						}
						out.flush();
						break;
					}
				}
			}
		} catch (IOException e) {
			throw new ArchiveException("EllefenAndroidFileUtils::copyData(): \n" + e);
		}
	}
	/**
	 * Returns the handle's access token once the new mode has been read back and equals tok. Any
	 * failure after the root check becomes AppException.
	 */
	@SneakyThrows
	public static String setFileAccessRights(AppLogger lg, AccessibleFile fh, String tok) {
		if (lg == null) {
			throw new AppRuntimeException(null, "Невозможно использовать объект ЛОГИРОВАНИЕ в функции _set_file_access_rights");
		} else {
			boolean lgEn = lg.isEnabled();
			lg.setEnabled(false);
			lg.logDebug(lg, "Запущена функция _set_file_access_rights");
			// This check throws before the try block, so it restores the logger itself.
			if (!lg.isRooted()) {
				lg.setEnabled(lgEn);
				throw new RootAccessException("Попытка установить права файла без ROOT доступа в _set_file_access_rights.");
			} else {
				String fTok;
				try {
						if (!lg.isRooted()) {
							throw new RootAccessException("Попытка установить токен прав доступа без прав ROOT.");
						} else if (fh == null || (fh.equals("null") || fh.equals(""))) {
                            throw new IllegalArgumentException("Не передан дескриптор объекта ФАЙЛ.");
                        } else if (!tok.matches("[0-7][0-7][0-7]")) {
                            throw new IllegalArgumentException("Токен имеет не верный формат: " + tok);
                        } else {
                            String[] oneCommand;
                            Environment.init();
                            oneCommand = new String[]{"mount -o remount,rw " + shellQuote(fh.getPath(false)), "chmod " + tok + " " + shellQuote(fh.getPath(false))};
                            // Ownership is set to media_rw both before and after chmod. The -f
                            // flag stops chown and chgrp from reporting their own errors.
                            String[] ownerCommands = new String[]{"mount -o remount,rw " + shellQuote(fh.getPath(false)), "chown -f media_rw " + shellQuote(fh.getPath(false)), "chgrp -f media_rw " + shellQuote(fh.getPath(false))};

                            try {
                                // Only exceptions from exec are caught here, and exit codes are
                                // not checked. A command that fails quietly is caught by the
                                // read-back comparison further down.
                                Console.Runner.exec(ownerCommands);
                            } catch (Exception err) {
                                throw new AppException("Ошибка выполнения команды консоли " + ownerCommands[0] + "<BR //>" + ownerCommands[0] + ": " + err);
                            }
                            try {
                                Console.Runner.exec(oneCommand);
                            } catch (Exception err) {
                                throw new AppException("Ошибка выполнения команды консоли " + oneCommand[0] + "<BR //>" + oneCommand[0] + ": " + err);
                            }
                            try {
                                Console.Runner.exec(ownerCommands);
                            } catch (Exception err) {
                                throw new AppException("Ошибка выполнения команды консоли " + ownerCommands[0] + "<BR //>" + ownerCommands[0] + ": " + err);
                            }
                            // The token is read before verification but returned only if the check
                            // below passes.
                            fTok = fh.getFileAccessToken();
                            // This call saves and restores the logger state on its own. A null
                            // result, meaning the mode could not be read, becomes an IOException.
                            String newRights = getAccessRights(lg, fh);
                            if (newRights != null) {
                                if (!newRights.equals(tok)) {
                                    throw new RootAccessException("Права файла файла остались : " + newRights);
                                }
                                lg.logDebug(lg, "Права файла успешно изменены на : " + newRights);
                            } else {
                                throw new IOException("Невозможно получить новые текущие права доступа.");
                            }
                        }
				} catch (OutOfMemoryError err) {
					throw err;
				} catch (Exception err) {
					// The mismatch RootAccessException thrown above is also rewrapped here, so
					// callers see AppException.
					throw new AppException("Ошибка функции установки прав доступа к " + fh + ": " + err);
				} finally {
					lg.setEnabled(lgEn);
				}
				return fTok;
			}
		}
	}
	/**
	 * Each entry is named after the text following the last '/', so folder structure is flattened.
	 * Two inputs with the same file name make putNextEntry throw ZipException for a duplicate
	 * entry.
	 */
	public static void zipFiles(String[] files, String zipName) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipName)));
		byte[] data = new byte[65535];
		try {
			for (int i = 0; i < files.length; i++) {
				// If an input cannot be opened, the finally block still closes the archive, which
				// keeps the entries already written.
				FileInputStream fi = new FileInputStream(files[i]);
				BufferedInputStream origin = new BufferedInputStream(fi, 65535);
				try {
					ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, 65535)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}
		} finally {
			// Closing the ZipOutputStream finishes the archive by writing its central directory,
			// so the zip is only complete after this call.
			out.close();
		}
	}
}
