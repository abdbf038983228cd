/*
 * Maps clear files and folders to encrypted entries inside a container and converts between the
 * two forms. Each entry's name is a short URL-safe Base64 slice of a salted SHA-512 digest of the
 * clear name. make2 tries four candidate names in a fixed order and reserves the first free one,
 * and getRead probes the same order and confirms a match by the name stored in the decrypted
 * header. write and encwrite produce entries, isFile, read2 and readHeader parse headers, and
 * plain, plainSizeOnly and makePlain recover contents. find and findOcreate2 walk a clear relative
 * path level by level, decrypting every header they meet.
 */
package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.crypto.XOR;
import com.fh.crococryptmirror.utils.FileTimestamp;
import com.fh.crococryptmirror.utils.Utils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Base64;

// Encrypted data file layout:
//   CryptHeader:  28 bytes (plain)
//   Header:       544 bytes (encrypted)
//   followed by the compressed, encrypted contents.
// Directories keep their data file as ".x" inside the encrypted directory.
public class DataFile {

  /**
   * Offset where the contents start: plain() seeks here, and makePlain relies on the two header
   * reads leaving the file pointer exactly here, so CryptHeader.HEADER_SIZE plus the 544 encrypted
   * header bytes must equal this value.
   */
  public static final int HEADER_SIZE = 572; // CryptHeader + encrypted Header

  public static final long DEFAULT_TIME = 946681200000L;
  //  Fri Jan 01 00:00:00 CET 2000

  public static final String DIRFILE = ".x";
  
  /**
   * Encrypted file holding this entry's headers; for a directory found through isFile it is the
   * ".x" inside the encrypted directory.
   */
  public File f;
  public Header h;
  /**
   * The plain CryptHeader, whose IV decrypts both the header block and the contents stream.
   */
  public CryptHeader ch;

  
  static { CryptoCentral.INIT(); }
  /**
   * Shared by make2 and getRead, which reset it before each digest; if SHA512 cannot be obtained
   * it stays null and the error is just printed.
   */
  static MessageDigest messageDigest ; 
  static {
    try {
      
      messageDigest = MessageDigest.getInstance("SHA512");
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public DataFile(File file, Header header, CryptHeader cryptHeader) {
    super();
    this.f = file;
    this.h = header;
    this.ch = cryptHeader;
  }

  
  
  /**
   * Reserves a fresh encrypted name for orgFile and returns its path, or null on failure. A
   * candidate counts as taken when its path already exists or cannot be created, so a successful
   * check leaves an empty file or directory behind as the reservation.
   */
  public static File make2(final File orgFile, Container container) { 
    
    try {
      
      final boolean adir = orgFile.isDirectory();

      messageDigest.reset();
      
      // XOR with the container salt makes the encrypted name depend on the container as well as on
      // the clear name.
      byte[] digest = messageDigest.digest(XOR.xor(orgFile.getName().getBytes("UTF-8") , container.salt()));
      
      byte[] part = new byte[3];
      // Three digest bytes encode to four Base64 characters with no padding; bytes 3..5 give the
      // first candidate.
      System.arraycopy(digest, 3, part, 0,part.length);
      
      
      String filename = Base64.encodeBase64URLSafeString(part);
      
      File tmp = container.makeSubpath(orgFile, filename);
      // An existing path is taken without being opened, since another clear name may already own
      // that short hash.
      boolean notOk = (tmp.exists()?true: !createNcheck(tmp, adir));
      if(notOk) {
        // i takes 0 and 3, so the second and third candidates use digest bytes 6..8 and 9..11; i=6
        // ends the loop.
        for(int i = 0;i<4 && notOk;i+=3) {
          System.arraycopy(digest, 6+i, part, 0,part.length);
          
          filename = Base64.encodeBase64URLSafeString(part);
          
          tmp = container.makeSubpath(orgFile, filename);
          notOk = (tmp.exists()?true:! createNcheck(tmp, adir));
        }

        // if still not, add one more byte...
        if(notOk) {
          part = new byte[4];
          // The last candidate takes bytes 59..62 of the 64-byte digest, giving a six-character
          // name that can never equal a four-character one.
          System.arraycopy(digest, digest.length-5, part, 0,part.length);
          
          filename = Base64.encodeBase64URLSafeString(part);
          
          tmp = container.makeSubpath(orgFile, filename);
          // This candidate is only checked for existence, not created, so a file entry returned
          // from here has no placeholder on disk.
          if(tmp.exists()) {
            // error !
            System.err.println("ERR");
            return null;
          }
        }
      }
      
      // Makes sure the directory exists on the fallback path, where no reservation was made; on
      // the other paths mkdir just finds it present.
      if(orgFile.isDirectory())
        tmp.mkdir();
      
      return tmp;
    }catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  /**
   * True only when this call itself created the path; an existing path, a failed creation or any
   * exception yields false, which make2 treats as taken.
   */
  public static final boolean createNcheck(File tmp, boolean dir) {
    try {
      
      if(dir) {
        if(tmp.mkdir())
          if(tmp.exists())
            return true;
      } else {
        if(tmp.createNewFile())
          if(tmp.exists())
            return true;
      }
    }catch (Exception e) {
      return false;
    }
    return false;
  }
  
  /**
   * Finds the existing entry for orgFile by probing the same four candidate names as make2, in the
   * same order, and returns the first whose decrypted header names orgFile, or null. Empty
   * reservations fail the header read in isFile, so probing moves past them.
   */
  public static DataFile getRead(File orgFile, Container container) {
    try {
    DataFile ret = null;
    
    messageDigest.reset();
    
    byte[] digest = messageDigest.digest(XOR.xor(orgFile.getName().getBytes("UTF-8") , container.salt()));
    
    byte[] part = new byte[3];
    System.arraycopy(digest, 3, part, 0,part.length);
    
    
    String filename = Base64.encodeBase64URLSafeString(part);
    File tmp = container.makeSubpath(orgFile, filename);
    if(tmp.exists()) {
      ret = DataFile.isFile(orgFile, tmp, container.crypt());
      if(ret!=null)
        return ret;
    }
    
    // Same i values 0 and 3 as in make2, covering digest bytes 6..8 and 9..11.
    for(int i = 0;i<4;i+=3) {
      System.arraycopy(digest, 6+i, part, 0,part.length);
      
      filename = Base64.encodeBase64URLSafeString(part);
      
      tmp = container.makeSubpath(orgFile, filename);
      if(tmp.exists()) {
        ret = DataFile.isFile(orgFile, tmp, container.crypt());
        if(ret!=null)
          return ret;
      }
    }

    part = new byte[4];
    System.arraycopy(digest, digest.length-5, part, 0,part.length);
    
    filename = Base64.encodeBase64URLSafeString(part);
    
    tmp = container.makeSubpath(orgFile, filename);
    if(tmp.exists()) {
      ret = DataFile.isFile(orgFile, tmp, container.crypt());
      if(ret!=null)
        return ret;
    }
    
    }catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  // read contents:
  public static DataFile isFile(File org, File enc, Crypto crypto) {
    try {
    if(enc.isDirectory()) {
      enc = new File(enc, DIRFILE);
    }

    RandomAccessFile raf = new RandomAccessFile (enc, "r");

    // read header:
    byte[] buf = new byte[CryptHeader.HEADER_SIZE];
    raf.readFully(buf);
    CryptHeader cryptHeader =  CryptHeader.instance(buf);

    // read header:
    buf = new byte[544];
    raf.readFully(buf);
    raf.close();
    
    // The header is decrypted as one block with the IV from the plain CryptHeader, not through the
    // stream form used for the contents.
    buf = crypto.makeCrocoDec(buf, cryptHeader.getIV());
    
    // make INFO
    final Header header = Header.instance(buf);
    // Tells hash collisions apart: two clear names can share a candidate name, and only the stored
    // name separates them.
    if(!org.getName().equals(header.getNameString())) {
      return null;
    }
    
    return new DataFile(enc, header, cryptHeader);
    
    }catch (Exception e) {
      System.err.print(org+": ");
      e.printStackTrace();
    }
    return null;
  }
  
  

  /**
   * Writes a complete new entry for org under a name chosen by make2.
   */
  public static File write(final Container container, final File org, final Utils utils, final StatusUpdate status ) {
    return write(container, org, null, true, utils, status);
  }
  /**
   * Builds a Header from org's attributes and a CryptHeader with a fresh random IV and the
   * container's key id, writes both, then appends the contents for files when fullfile is set.
   * With dest null a directory's header goes into ".x" inside its reserved encrypted directory; a
   * given dest is used as is. Returns the written path or null.
   */
  public static File write(final Container container, final File org, final File dest, boolean fullfile, final Utils utils, final StatusUpdate status) {
    File destfile = null;
    try {

      if(dest == null) {
        if(org.isDirectory()) {
          destfile = DataFile.make2(org, container);
          if(destfile != null)
            destfile = new File(destfile, DataFile.DIRFILE);
        } else
          destfile = DataFile.make2(org, container);
      }
      else destfile = dest;
      
      if(status!=null)
        if(status.wantsDetails())
          status.receiveLatestMessageDetails(org+" > "+destfile);
      
      // make2 returns null when all four candidate names are taken.
      if(destfile == null) {
        System.err.println("NO WAY - rename file / cannot be done " + org.getAbsolutePath());
        return null;
      }

      String org_path = org.getAbsolutePath();
      

      Header header = new Header();
      if(org.isFile()) {
        // The Header decides here whether contents get compressed; isCompressed reads that choice
        // back further down.
        header.optCompressed(org_path);
      } else if(org.isDirectory()) {
        header.setDir();
      }

      
      FileTimestamp.FileTimestamp_Info times = FileTimestamp.getTimes(org_path);
      
      header.setCreated(times.creation);
      header.setModified(times.modification);

      if(header.isDir())
        header.setSize(0L);
      else
        header.setSize(org.length());

      header.setName(org.getName());

      // add a cryptHeader
      CryptHeader cryptHeader = new CryptHeader();
      cryptHeader.setIV(Crypto.randIv());
      cryptHeader.setKeyid(container.keyid());

      // The CryptHeader goes out unencrypted so a reader can get the IV and key id before
      // decrypting anything.
      FileOutputStream fos = new FileOutputStream(destfile);
      cryptHeader.createOut(fos);
      fos.flush();
      // Closing this stream ends the encrypted header block; the contents follow through a
      // separate stream opened in append mode, so a reader can decrypt the 544 header bytes on
      // their own.
      OutputStream out = container.crypt().makeCrocoOS(fos, cryptHeader.getIV());
      
      header.createOut(out);

      out.flush();

      out.close();


      // PUT contents
      if(org.isFile() && fullfile) {
        // Appending keeps the header bytes in front of the contents.
        fos = new FileOutputStream(destfile, true);
        
        out = container.crypt().makeCrocoOSstream(fos, cryptHeader.getIV()); 
        // Deflater level 0 stores without compression and level 1 is the fastest compression;
        // either way the data is a deflate stream, so readers always inflate.
        int compress = 0;
        if(header.isCompressed()) {
          compress = 1;
        }
        // 4194304 bytes is a 4 MiB buffer; the last argument turns on sync flush, so flush()
        // pushes everything written so far through the compressor.
        DeflaterOutputStream zos = new DeflaterOutputStream(
            out, new Deflater(compress), 4194304, true);

        FileInputStream fis = new FileInputStream(org);
        utils.copy(fis, zos);
        fis.close();
        
        zos.flush();
        fos.flush();
        // Closing zos ends the deflate stream and closes the encrypting stream under it before fos
        // is closed.
        zos.close();
        fos.close();
      }

      return destfile;
    } catch (Exception e) {
      e.printStackTrace();
      // A partly written entry would pass for a current one on the next mirror.
      if(destfile != null)
        destfile.delete();
    }

    return null;
  }
  
  /**
   * Returns the clear contents as a stream: the file is decrypted from HEADER_SIZE on with this
   * entry's IV and then inflated. The caller owns the returned stream; null on error.
   */
  public InputStream plain(Container container) {
    try {
    RandomAccessFile raf = new RandomAccessFile (f, "r");
    raf.seek(HEADER_SIZE);
    // This stream shares raf's descriptor, so it starts reading at the seek position.
    FileInputStream fis = new FileInputStream(raf.getFD());
    InputStream in = container.crypt().makeCrocoISstream(fis, ch.getIV());
    return new InflaterInputStream(in, new Inflater(), 4194304);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Measures the clear contents by inflating the whole stream into a scratch buffer, so it costs a
   * full decryption. Returns -1 when the data ends early or on any other error.
   */
  public long plainSizeOnly(Container container, Utils utils) {
    try {
      RandomAccessFile raf = new RandomAccessFile (f, "r");
      raf.seek(HEADER_SIZE);
      FileInputStream fis = new FileInputStream(raf.getFD());
      InputStream in = container.crypt().makeCrocoISstream(fis, ch.getIV());
      InflaterInputStream dis = new InflaterInputStream(in, new Inflater(), 4194304);
      
      int len=0;
      long total= 0;
      while(true) {
        len = dis.read(utils.DUMMYBUFFER);
        if(len<0)break; 
        total+= len;
      }
      dis.close();
      raf.close();
      return total;
    }
    catch (EOFException e) {
      return -1;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }
  

  
  /**
   * Rewrites this entry at destfile for the current state of org, reusing h and ch: header fields
   * are refreshed from org and a new IV replaces the old one, while ch keeps its key id. Unlike
   * write, the contents are always appended for files.
   */
  public void encwrite(final Container container, final File org, File destfile, final Utils utils) {
    try {

      if(org.isDirectory()) {
        destfile = new File( destfile, DataFile.DIRFILE);
      }
      if(destfile == null) {
        System.err.println("NO WAY - rename file / cannot be done " + org.getAbsolutePath());
        return;
      }

      String org_path = org.getAbsolutePath();
      
      if(org.isFile()) {
        h.optCompressed(org_path);
      } else if(org.isDirectory()) {
        h.setDir();
      }
      
      FileTimestamp.FileTimestamp_Info times = FileTimestamp.getTimes(org_path);
      
      h.setCreated(times.creation);
      h.setModified(times.modification);

      if(h.isDir())
        h.setSize(0L);
      else
        h.setSize(org.length());

      h.setName(org.getName());

      // A new IV on each rewrite, so the new contents are not encrypted under the previous
      // version's IV.
      ch.setIV(Crypto.randIv());
      
      OutputStream out;
      FileOutputStream fos = new FileOutputStream(destfile);
      ch.createOut(fos);
      fos.flush();
      out = container.crypt().makeCrocoOS(fos, ch.getIV());
      
      h.createOut(out);

      out.flush();

      out.close();


      // PUT contents
      if(org.isFile()) {
        fos = new FileOutputStream(destfile, true);

        out = container.crypt().makeCrocoOSstream(fos, ch.getIV()); 
        int compress = 0;
        if(h.isCompressed()) {
          compress = 1;
        }
        DeflaterOutputStream zos = new DeflaterOutputStream(
            out, new Deflater(compress), 4194304, true);

        FileInputStream fis = new FileInputStream(org);
        utils.copy(fis, zos);
        fis.close();

        zos.flush();
        fos.flush();
        zos.close();
        fos.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
      // A partly written entry would pass for a current one on the next mirror.
      destfile.delete();
    }

    return ;
  }
  
  
  /**
   * Decrypts encf into the clear tree and returns the created path.
   */
  public static File makePlain(File encf, Container container, Utils utils) {
    return makePlain(encf, container, false, utils);
  }
  /**
   * Decrypts the headers of encf, finds where the clear copy belongs, then creates the directory
   * or writes the inflated contents, and restores the stored creation and modification times. With
   * donothing set it returns the target path without touching the disk; null on a rejected name, a
   * failed copy or any error.
   */
  public static File makePlain(File encf, Container container, boolean donothing, Utils utils) {
    try {
      RandomAccessFile raf = new RandomAccessFile (encf, "r");

      // read header:
      byte[] buf = new byte[CryptHeader.HEADER_SIZE];
      raf.readFully(buf);
      CryptHeader cryptHeader =  CryptHeader.instance(buf);

      // read header:
      buf = new byte[544];
      raf.readFully(buf);

      buf = container.crypt().makeCrocoDec(buf, cryptHeader.getIV());
      
      // make INFO
      Header header = Header.instance(buf);

      Path cached = null;
      File parentDir = null;
      try {
        // The clear location is looked up by the encrypted parent directory; for a ".x" header
        // that is the directory around the encrypted directory, because the entry describes that
        // directory itself.
        parentDir = encf.getParentFile();
        if(encf.getName().equalsIgnoreCase(DIRFILE)) {
          parentDir = parentDir.getParentFile();
        }
      }catch (Exception e) {
      }
      
      // Parents with no recorded mapping fall back to the container's source root.
      if(container.hm_encToclear.containsKey(Paths.get(parentDir.getAbsolutePath()))) {
        cached = container.hm_encToclear.get(Paths.get(parentDir.getAbsolutePath()));
      }

      File newout = null;
      File outDir = null;
      if(cached == null) {
        outDir = container.getSourceFile();
      } else {
        outDir = cached.toFile();
      }
      // The name comes from decrypted data, so it is checked before anything is created.
      newout = new File(outDir, header.getNameString());

      if(!isInside(outDir, newout)) {
        raf.close();
        System.err.println("makePlain invalid name at: " + encf);
        return null;
      }

      if(donothing) {
        raf.close();
        return newout;
      }
      
      if(header.isDir()) {
        newout.mkdir();
      }
      else {
        // The two readFully calls left the pointer at HEADER_SIZE, and this stream shares raf's
        // descriptor, so no seek is needed.
        FileInputStream fis = new FileInputStream(raf.getFD());
        FileOutputStream fos = new FileOutputStream(newout);

        InputStream in = container.crypt().makeCrocoISstream(fis, cryptHeader.getIV());
        InflaterInputStream dis = new InflaterInputStream(in, new Inflater(), 4194304);

        if(!utils.copy(dis, fos)) {
          System.err.println("makePlain error at: " + encf);
          fos.close();
          raf.close();
          return null;
        }

        fos.flush();
        fos.close();
        dis.close();
      }
      raf.close();
      // Times are set after the streams are closed, so no later write moves the modification time
      // again.
      FileTimestamp.resetTimes(newout.getAbsolutePath(),
          header.getCreated(), header.getModified());
      return newout;
    }catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * True when child, once both paths are made absolute and "." and ".." segments are removed, lies
   * strictly below base. With base /a, the name "../b" gives /b and "." gives /a itself, and both
   * are rejected.
   */
  private static boolean isInside(File base, File child) {
    Path b = base.toPath().toAbsolutePath().normalize();
    Path c = child.toPath().toAbsolutePath().normalize();
    return c.startsWith(b) && !c.equals(b);
  }

  /**
   * Parses and decrypts both headers of encf without the directory redirect or name check of
   * isFile, so callers pass the ".x" file for a directory; null on error.
   */
  public static DataFile read2(Container container, File encf) {
    try {
      RandomAccessFile raf = new RandomAccessFile (encf, "r");

      // read header:
      byte[] buf = new byte[CryptHeader.HEADER_SIZE];
      raf.readFully(buf);
      CryptHeader cryptHeader =  CryptHeader.instance(buf);

      // read header:
      buf = new byte[544];
      raf.readFully(buf);

      buf = container.crypt().makeCrocoDec(buf, cryptHeader.getIV());
      
      // make INFO
      Header header = Header.instance(buf);
      raf.close();
      
      return new DataFile(encf, header, cryptHeader);
    }catch (Exception e) {
      System.err.println(encf);
      e.printStackTrace();
    }
    return null;
  }
  /**
   * Reads the plain CryptHeader alone, which needs no key.
   */
  public static CryptHeader readHeader(File encf) {
    try {
      RandomAccessFile raf = new RandomAccessFile (encf, "r");

      // read header:
      byte[] buf = new byte[CryptHeader.HEADER_SIZE];
      raf.readFully(buf);
      CryptHeader cryptHeader =  CryptHeader.instance(buf);
      
      raf.close();
      
      return cryptHeader;
    }catch (Exception e) {
      System.out.println(encf);
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Prints every entry of an encrypted directory with its clear name and stored size, reading a
   * subdirectory's header from its ".x"; an unreadable entry is skipped after its path is printed.
   */
  public static final void showDir(File dir, Container container) {
    for(File file : dir.listFiles()) {
      System.out.println(file.getAbsolutePath() + ": ");
      if(file.isDirectory()) {
        System.out.print("(a dir)");
        file = new File(file, DataFile.DIRFILE);
      }
      DataFile dataFile = DataFile.read2(container, file);
      if(dataFile==null)
        continue;
      System.out.print(dataFile.h.getNameString() + ", " + dataFile.h.getSize());
      System.out.println();
    }
  }

  /**
   * Resolves a clear relative path to its DataFile by descending from the container's base. At
   * each level every header is decrypted and the entry named like the next path part is followed;
   * null for an empty path or when some part has no match.
   */
  public final static DataFile find(String plainsubfolder, Container container) {
    if(plainsubfolder== null || plainsubfolder.length()==0)
      return null;
    try{
      // remove Disk ...
      if(plainsubfolder.charAt(1) == ':') {
        plainsubfolder = plainsubfolder.substring(container.getSourceString().length(), plainsubfolder.length());
      }
    }catch (Exception e) {
    }
    
    // Trimming and dropping one trailing and one leading slash turn \a\b\ into a/b, which splits
    // into the parts a and b.
    plainsubfolder = plainsubfolder.replace('\\', '/').trim();
    if(plainsubfolder.endsWith("/"))
      plainsubfolder = plainsubfolder.substring(0, plainsubfolder.length()-1);

    if(plainsubfolder.startsWith("/"))
      plainsubfolder = plainsubfolder.substring(1, plainsubfolder.length());
    
    String[] parts = plainsubfolder.split("/");
    
    int item = 0;
    File cur = container.getBaseFile();

    boolean search = true;

    while( item<parts.length && search) {
      search = false;
      for(File file : cur.listFiles()) {
        if(file.isDirectory()) {
          file = new File(file, DataFile.DIRFILE);
        }
        if(file.getName().equals(Container.CONTAINERFILE))
          continue;
        
        DataFile dataFile = DataFile.read2(container, file);
        if(dataFile==null) {
          System.err.println(file + " not found");
          continue;
        }
        if(dataFile.h.getNameString().equals(parts[item])) {
          search = true;
          item++;
          // A directory match is its ".x", so the next level is listed from the encrypted
          // directory that holds it.
          if(dataFile.h.isDir()) {
            cur = file.getParentFile();
          } else
            cur = file;
          break;
        }
      }
    }

    // search is still true only if every part matched, so cur is the entry for the last part.
    if(search) {
      if(cur.isDirectory()) {
        cur = new File(cur, DataFile.DIRFILE);
      }
      return DataFile.read2(container, cur);
    }
    return null;
  }
  
  // if "\\" > remove Disk+container
  // if "\" > remove "/"
  public static final File findOcreate2(String plainsubfolder, String parent, Container container, HashMap<String, String> cache, Utils utils) {

    // Returns the encrypted path for a clear path, creating missing encrypted directories on the
    // way and reserving a name for a missing last part. The cache maps a clear parent path to its
    // encrypted path: on a hit the lookup covers one level, otherwise the path is walked from the
    // container's base like find.
    String enc_cached = cache.get(parent);
    
    if(enc_cached != null) {
      // Asking for the cached parent itself returns its encrypted path unchanged.
      if(plainsubfolder.equals(parent)) {
        return new File(enc_cached);
      } else {
        Path p = Paths.get(parent);
        // The parent's mapping sits in hm_clearToenc only while getRead or make2 runs for this
        // child, and is removed before returning.
        container.hm_clearToenc.put(p, Paths.get(enc_cached));
        File org = new File(plainsubfolder);
        DataFile df_check = getRead(org, container);
        File ret = null;
        // An existing entry is reused; otherwise make2 reserves a new name.
        if(df_check != null) {
          ret = df_check.f;
        } else {
          ret = make2(org, container);
        } 
          container.hm_clearToenc.remove(p);
          return ret;
      }
    }



    if(plainsubfolder== null || plainsubfolder.length()==0)
      return null;

    try{
      // remove Disk ...
      if(plainsubfolder.charAt(1) == ':') {
        plainsubfolder = plainsubfolder.substring(container.getSourceString().length(), plainsubfolder.length());
      } else if (plainsubfolder.startsWith("\\\\") ) {
        plainsubfolder = plainsubfolder.substring(container.getSourceString().length(), plainsubfolder.length());
      }
    }catch (Exception e) {
    }

    plainsubfolder = plainsubfolder.replace('\\', '/').trim();
    if(plainsubfolder.endsWith("/"))
      plainsubfolder = plainsubfolder.substring(0, plainsubfolder.length()-1);
    if(plainsubfolder.charAt(0) == '/')
      plainsubfolder = plainsubfolder.substring(1, plainsubfolder.length());
    
    String[] parts = plainsubfolder.split("/");

    int item = 0;
    File cur = container.getBaseFile();
    
    boolean search = true;

    File orgway = container.getSourceFile();
    ArrayList<Path> added = new ArrayList<>();
    while( item<parts.length && search) {
      search = false;
      File tmp[] = cur.listFiles();
      if(tmp!=null&&tmp.length>0) {
      for(File file : cur.listFiles()) {
        if(file.getName().equals(Container.CONTAINERFILE))
          continue;
        // Skipping the current directory's own ".x" keeps its header, which names the directory
        // itself, from matching a child of the same name.
        if(file.getName().equals(DataFile.DIRFILE))
          continue;
        if(file.isDirectory()) {
          file = new File(file, DataFile.DIRFILE);
        }
        DataFile dataFile = DataFile.read2(container, file);
        if(dataFile==null) {
          System.err.println(file + " not found");
          continue;
        }
        if(dataFile.h.getNameString().equals(parts[item])) {
          // orgway follows the same path through the clear tree part by part, so a missing level
          // can be created from the real file or folder.
          orgway = new File(orgway, parts[item]);
          search = true;
          item++;
          if(dataFile.h.isDir()) {
            cur = file.getParentFile();
          } else
            cur = file;
          break;
        }
      }
      }

      // No entry at this level matches parts[item], so the rest of the path is created instead of
      // searched.
      if(!search) {
        // Below the base, the clear path walked so far is mapped to the current encrypted
        // directory for the rest of this call and recorded in added for removal at the end; at the
        // top level nothing is mapped.
        if(item>0) {
          // synced paths
          container.hm_clearToenc.put(orgway.toPath(), cur.toPath());
          added.add(orgway.toPath());
        }
        orgway = new File(orgway, parts[item]);

        search = true;
        item++;
        // create file/folder
        if(!orgway.isDirectory()) {
          // A part that is not an existing clear directory, whether a file or missing, gets a
          // reserved name from make2, and the walk ends here.
          cur = make2(orgway, container);
          break;
        }
        else {
          // A clear directory gets a full encrypted entry at once. cur then moves from its ".x" to
          // the new encrypted directory, which holds just that skipped ".x", so each deeper part
          // is created the same way.
          cur = write(container, orgway, utils, null);
          if(cur == null) {
            search = false;
            break;
          }
          cur = cur.getParentFile();
        }
      }
    }

    // The temporary mappings are removed however the loop ended, so none outlive this call.
    for(Path p : added)
      container.hm_clearToenc.remove(p);
    added.clear();
    added = null;
    
    if(search) {
      if(cur.isDirectory()) {
        return cur;        
      }
      // A zero-length file here is a placeholder left by make2; it is deleted and its path
      // returned, so the name is chosen but no entry exists yet.
      if(cur.length()==0)
        cur.delete();
      return cur;
    }
    return null;
  }
  
}
