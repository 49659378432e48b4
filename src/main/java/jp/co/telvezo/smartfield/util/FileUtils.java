/*
 * File-system helpers: recursive copy and delete, create-if-missing, EXIF reads, zip extraction
 * and compression, and a JPEG hashing step done in native code. copyDir builds on initialDir and
 * initialFile, which clear the target with deleteFiles before recreating it, and on copyFile for
 * the bytes. writeHashIntoJpegPicture first updates EXIF through ExifInterface. It then calls the
 * native writeHash and checkHash, whose library the static block loads, writing into a cache file
 * that then replaces the original. The zip methods are instance methods, while the rest are
 * static.
 */
package jp.co.telvezo.smartfield.util;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	static {
		// Must complete before writeHash or checkHash can be called; if loading fails, class
		// initialization throws UnsatisfiedLinkError.
		System.loadLibrary("write-hash-lib");
	}

	/**
	 * Copy a directory recursively
	 *
	 * @param source
	 * @param dest
	 * @return
	 */
	public static boolean copyDir(File source, File dest) {
		// source must be a readable directory, because otherwise listFiles returns null and the
		// loop throws NullPointerException. The loop stops at the first failed copy, so true means
		// every entry was copied.
		File[] files = source.listFiles();
		boolean res = true;
		for (File file : files) {
			File writer = new File(dest, file.getName());
			if (file.isDirectory()) {
				// Existing targets are deleted first, so the copy replaces what is there rather
				// than merging with it.
				FileUtils.initialDir(writer);
				res = FileUtils.copyDir(file, writer);
			} else {
				FileUtils.initialFile(writer);
				res = FileUtils.copyFile(file, writer);
			}

			if (res == false) {
				break;
			}
		}

		return res;
	}

	/**
	 * Copy a file from source to destination
	 *
	 * @param source
	 * @param destination
	 * @return
	 */
	public static boolean copyFile(File source, File destination) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(source).getChannel();
			outChannel = new FileOutputStream(destination).getChannel();

			// Copies the whole file in a single transferTo call, from offset 0 for
			// inChannel.size() bytes.
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inChannel.close();
			outChannel.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on both the success and failure paths; closeQuietly skips nulls, so if opening
			// the output fails the input is still closed.
			closeQuietly(inChannel);
			closeQuietly(outChannel);
		}

		return false;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean initialFile(File target) {
		deleteFiles(target);
		return createFile(target);
	}

	public static boolean initialDir(File target) {
		deleteFiles(target);
		return createDir(target);
	}

	public static String getExtension(File file) {
		String filename = file.getName();
		// lastIndexOf gives -1 when there is no dot, so the whole name is returned: "photo.jpg"
		// gives "jpg", and "README" gives "README".
		return filename.substring(filename.lastIndexOf(".") + 1);
	}

	public static void deleteFiles(File file) {
		File delFile = file;
        // Children are deleted first because a non-empty directory can't be deleted. The loop ends
        // once the file is gone or delete fails, so a failed delete doesn't spin forever.
        while (delFile.exists()) {
            if (delFile.isDirectory()) {
                File files[] = delFile.listFiles();
                for (File delTarget : files) {
                	deleteFiles(delTarget);
                }
            }
            if (!delFile.delete()) {
                break;
            }
        }
	}

	public static boolean createDir(File file) {
		// An existing path counts as success, even if it is a regular file.
		if (file.exists()) {
			return true;
		} else {
			return file.mkdirs();
		}
	}

	public static boolean createFile(File file) {
		if (file.exists()) {
			return true;
		} else {
			// The file must have a parent path; the parent directories are created first, then the
			// empty file.
			File parent = file.getParentFile();
			try {
				boolean result = FileUtils.createDir(parent);
				if (result) {
					result = file.createNewFile();
				}
				return result;
			} catch (IOException e) {
				System.out.print(e.getMessage());
			}
			return false;
		}
	}

    /**
     *
     * getExifDegree
     *<p>Description : Exifの回転角を取得します。</p>
     * @param filePath ファイルパス
     * @return Exifの角度
     */
    public static int getExifDegree(String filePath) {
        // -1 means the file couldn't be read or the tag was ORIENTATION_UNDEFINED. A missing tag
        // defaults to ORIENTATION_NORMAL and gives 0, and the flip and transpose values also give
        // 0 through the default branch.
        int degree = -1;
        try {
            // ExifInterfaceを生成
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
	            default:
	                degree = 0;
	                break;
            }
        } catch (IOException e) {
        }
        return degree;
    }

	/**
	 * EXIFから撮影時間を取得するメソッド
	 *
	 * @return 撮影日時(EXIF形式：yyyy:MM:dd HH:mm:ss)
	 */
	public static String getExifDateTimeOriginal(String jpegFilePath) {
		// Null when the tag is absent or the file can't be read; the two methods below behave the
		// same way for their tags.
		String dateStr = null;
		try {
			ExifInterface exif = new ExifInterface(jpegFilePath);
			dateStr = (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
		} catch (IOException e3) {e3.printStackTrace();}
		return dateStr;
	}

	/**
	 * EXIFからデジタル時間を取得するメソッド
	 *
	 * @return デジタル時間(EXIF形式：yyyy:MM:dd HH:mm:ss)
	 */
	public static String getExifDatetimeDigitized(String jpegFilePath) {
		String dateStr = null;
		try {
			ExifInterface exif = new ExifInterface(jpegFilePath);
			dateStr = (exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
		} catch (IOException e3) {e3.printStackTrace();}
		return dateStr;
	}

	/**
	 * EXIFから作成時間を取得するメソッド
	 *
	 * @return 取得日時(EXIF形式：yyyy:MM:dd HH:mm:ss)
	 */
	public static String getExifDatetime(String jpegFilePath) {
		String dateStr = null;
		try {
			ExifInterface exif = new ExifInterface(jpegFilePath);
			dateStr = (exif.getAttribute(ExifInterface.TAG_DATETIME));
		} catch (IOException e3) {e3.printStackTrace();}
		return dateStr;
	}

	/**
	 * zipファイルからファイル1つを取り出すメソッド
	 * @param folderPath 保存先
	 * @param fileName 取り出すzipファイル内のファイル名
	 * @param archivePath zipファイル
	 * @return 保存したファイル
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private File extractFileInArchive(File folderPath, String fileName, File archivePath) throws FileNotFoundException, IOException {
		//ファイルの保存先
		if(!folderPath.exists()) {
			//ディレクトリがなければ作成
			folderPath.mkdirs();
		}
		//アーカイブ内からファイルを取得
		ZipFile zip = new ZipFile(archivePath);
		//保存するファイル
		File ret = new File(folderPath,fileName);
		byte[] tmp = new byte[1024];
		//ファイルを書き出す
		ZipEntry entry = zip.getEntry(fileName);
		// If the entry is missing, nothing is written, yet the File is still returned, pointing at
		// a path that may not exist.
		if(entry != null) {
			BufferedInputStream input = new BufferedInputStream(zip.getInputStream(entry));
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(ret));

			int count;
			while((count = input.read(tmp)) != -1) {
				output.write(tmp, 0, count);
			}
			output.flush();
			output.close();
			input.close();
		}
		zip.close();
		//保存したファイルを返す
		return ret;
	}

	/**
	 * zipファイルを解凍・保存するメソッド
	 * @param folderPath 保存先
	 * @param archivePath zipファイル
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void extractArchive(File folderPath, File archivePath) throws FileNotFoundException, IOException {
		//ファイルの保存先
		folderPath.mkdirs();
		//Zip取り込み
		ZipInputStream inputZip = new ZipInputStream(new FileInputStream(archivePath));
		try {
			ZipEntry zipEntry;
			// One 1024-byte buffer is reused for every entry.
			byte[] buffer = new byte[1024];
			while ((zipEntry = inputZip.getNextEntry()) != null) {
				// Entry names can contain folders, so a/b.txt lands in folderPath/a/b.txt; a name
				// such as ../x resolves outside folderPath and fails the check below.
				File outFile = new File(folderPath,zipEntry.getName());
				//保存先の外を指すエントリは読み飛ばす
				if (!outFile.getCanonicalPath().startsWith(folderPath.getCanonicalPath() + File.separator)) {
					inputZip.closeEntry();
					continue;
				}
				if (zipEntry.isDirectory()) {
					outFile.mkdirs();
					inputZip.closeEntry();
					continue;
				}
				// Creates the parent folders for file entries whose folder had no entry of its
				// own.
				outFile.getParentFile().mkdirs();
				BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outFile));
				try {
					int count;
					while ((count = inputZip.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
					output.flush();
				} finally {
					output.close();
				}
				inputZip.closeEntry();
			}
		} finally {
			inputZip.close();
		}
	}

	/**
	 * zipファイルを作成・指定フォルダ内を圧縮するメソッド(1階層まで)
	 * @param destinationFile 保存先
	 * @param folderFile 圧縮するフォルダ
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void compressFolder(File destinationFile, File folderFile) throws FileNotFoundException, IOException {
            //Zip作成
            ZipOutputStream outputZip = new ZipOutputStream(new FileOutputStream(destinationFile));
            try {
                byte[] buffer = new byte[1024];

                // folderFile must be a directory, or listFiles returns null. Only its direct
                // children are added, under their bare names; a subdirectory makes FileInputStream
                // throw, so the folder must hold only regular files.
                File[] targetFolder = folderFile.listFiles();
                for( File file : targetFolder ) {
                    BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
                    try {
                        outputZip.putNextEntry(new ZipEntry(file.getName()));
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            outputZip.write(buffer, 0, count);
                        }
                    } finally {
                        input.close();
                    }
                    outputZip.closeEntry();
                }
            } finally {
                outputZip.close();
            }
        }

	/**
	 * Written into the ExifVersion tag before hashing.
	 */
	private static final String EXIF_VERSION = "2.3";
	private static final String WRITE_HASH_LIB = "write-hash-lib";

	/**
	 * ハッシュ書き込み
	 * @param context
	 * @param file
	 * @return
	 */
	public static boolean writeHashIntoJpegPicture(Context context, File file) {
    	try {
    		// The EXIF changes are saved before the native step, so the file handed to writeHash
    		// already carries them.
    		ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
    		exifInterface.setAttribute(ExifInterface.TAG_EXIF_VERSION, EXIF_VERSION);
    		exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL
                    , DeviceUtils.getFormatSysDateString(DeviceUtils.getExifDatetimeFormat()));
    		exifInterface.saveAttributes();
    	} catch (IOException exception) {
    		Log.e(CameraUtils.TAG, "failed to write hash into picture. cannot operate file.");
    		exception.printStackTrace();
    		return false;
    	} catch (Exception exception) {
    		Log.e(CameraUtils.TAG, "failed to write hash into picture.");
    		exception.printStackTrace();
            return false;
        }

    	// The hashed output goes to a separate cache file, leaving the original untouched until
    	// both checks pass.
    	File cacheFile = CacheFileUtils.makeCacheFile(context, 0);
    	int result = FileUtils.writeHash(file.getAbsolutePath(), cacheFile.getAbsolutePath());
		// writeHash signals success with 0 and checkHash with 1; any other value deletes the cache
		// file and returns false.
		if (result != 0) {
			Log.e(CameraUtils.TAG, "failed to write hash into picture (" + result + ").");
    		cacheFile.delete();
    		return false;
		}

   		result = FileUtils.checkHash(cacheFile.getAbsolutePath());
		if (result != 1) {
			Log.e(CameraUtils.TAG, "failed to write hash correctly (" + result + ").");
    		cacheFile.delete();
    		return false;
		}

		// renameTo puts the hashed file in place of the original. After a successful rename the
		// cache path no longer exists, so the cleanup below normally does nothing.
		if (!cacheFile.renameTo(file)) {
			Log.e(CameraUtils.TAG, "failed to overwrite hashed file to the original.");
			return false;
		}

		if (cacheFile.exists() && !cacheFile.delete()) {
			Log.w(CameraUtils.TAG, "failed to delete hashed file.");
		}

        return true;
    }

	/**
	 * Implemented in the native library that the static block loads; both methods are given
	 * absolute paths.
	 */
	private static native int writeHash(String path, String hashedPath);
	private static native int checkHash(String hashedPath);
}
