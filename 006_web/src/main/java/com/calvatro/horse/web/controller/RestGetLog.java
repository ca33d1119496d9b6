/*
 * Serves log files over HTTP. The requested path is resolved to canonical form, and requests are
 * refused unless the target's folder sits under a "logs" or "logdir" directory segment. A
 * directory is answered with a text listing, a file with its last 2000 lines by default, or with
 * the raw bytes streamed as an attachment when type is "download". readLastNLine does the tail
 * reading by scanning backwards from the end of the file one byte at a time.
 */
package com.calvatro.horse.web.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RestGetLog {
	static Logger logger = LoggerFactory.getLogger(RestGetLog.class);
	@RequestMapping("/getLogFile")
	@ResponseBody
	public Object getLogFile(@RequestParam(required = false) String type,@RequestParam(required = true) String path,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// 路径中不允许出现 "..", 防止跳出日志目录
		// the folder (a file's own folder), links resolved, must lie in a folder named logs or logdir
		File file=new File(path).getCanonicalFile();
		// For a file, its parent folder is checked. The appended "/" lets a folder that ends in
		// logs match, e.g. "/var/app/logs" becomes "/var/app/logs/".
		String dir=(file.isDirectory()?file:file.getParentFile())+"/";
		// The ".." test runs on the raw request string, so such a path is refused even when its
		// canonical form would pass.
		if((!dir.contains("/logdir/")&&!dir.contains("/logs/"))||path.contains("..")){
			return "只能查看日志目录";
		}
		if(file.isDirectory()){
			StringBuffer sb=new StringBuffer();
			File[] files = file.listFiles();
			if(files!=null&&files.length > 0) {
					for(File subfile:files) {
						// Size is whole megabytes by integer division, so any file under 1 MB is
						// listed as 0mb.
						sb.append(subfile.getName() +"    "+new  Date(subfile.lastModified())+"    "+subfile.length()/1024/1024 +"mb"); sb.append(" \n");
					}
			}
			return sb.toString();
		}else{
			// A missing or blank type acts like "open". Any other unknown type falls through to
			// the final return null.
			if("open".equals(type)||StringUtils.isBlank(type)){
				// Lines come back newest first. The list's toString joins them with ", " inside
				// square brackets.
				List<String> lineList = readLastNLine(file,2000);
				if(lineList == null){
					return "日志文件不存在或无法读取";
				}
				return lineList.toString();
			}else if("download".equals(type)){
				// Truncation lets files just under 101 MB through, e.g. 100.9 MB becomes 100 and
				// passes the check. A missing file has length 0 and passes too, then is caught by
				// exists().
				long size = file.length()/1024/1024;
				if(size>100){
					return "文件超过100Mb，文件太大";
				}
				if(file.exists()){
		            String filename = file.getName();
		            OutputStream out = null;
		            FileInputStream in = null;
		            try{
		                in = new FileInputStream(file);
		                //下载文件, 文件名中文需要转码
		                String agent = request.getHeader("user-agent");
		                if(agent != null && agent.contains("Firefox")){
		                    // Firefox receives the raw UTF-8 bytes re-read as ISO-8859-1 in the
		                    // header. Other agents get percent-encoding, where URLEncoder also
		                    // turns spaces into "+".
		                    filename = new String(filename.getBytes("UTF-8"), "iso-8859-1");
		                }else{
		                    filename = URLEncoder.encode(filename, "UTF-8");
		                }
		                //通过servletContext 对象 获取到文件的mineType类型
		                String mineType = request.getServletContext().getMimeType(filename);
		                response.setContentType(mineType);
		                response.setHeader("Content-disposition", "attachment; filename=" + filename);
		                out = response.getOutputStream();
		                int len = 0;
		                byte[] buffer = new byte[1024];
		                while((len = in.read(buffer)) > 0){
		                    out.write(buffer, 0, len);
		                }
		            }catch(IOException e){
		                logger.error(e.getMessage(), e);
		            }finally {
		                // The nested finally still closes the input stream if closing the output
		                // throws.
		                try{
		                    if(out != null){
		                        out.close();
		                    }
		                }finally{
		                    if(in != null){
		                        in.close();
		                    }
		                }
		            }
		            // The body has already been written straight to the response stream.
		            return null;
		        }
			}
		}
		return null;

	
	}
	 /*
     【@param】 file：要读取的文件     numRead: 要倒着读的行数
    */
    public static List<String> readLastNLine(File file, long numRead)  {
        List<String> result = new ArrayList<String>();
        RandomAccessFile fileRead = null;
        long count = 0;
        // Returns null for a missing, unreadable or directory path, and an empty list for an empty
        // file.
        if (!file.exists() || file.isDirectory() || !file.canRead()) {
            return null;
        }
        try {
        	fileRead = new RandomAccessFile(file, "r");
            long length = fileRead.length();
            if (length == 0){
                return result;
            }else{
                long pos = length - 1;
                // pos is decremented before the first read, so the file's last byte is never
                // examined, and a trailing newline does not yield an empty line.
                while (pos > 0){
                    pos--;
                    fileRead.seek(pos);
                    // Each newline found makes readLine read the line after it, so lines are
                    // collected from last to first until numRead of them have been gathered.
                    if (fileRead.readByte() == '\n'){
                        // RandomAccessFile.readLine puts each byte in the low 8 bits of a char, so
                        // encoding as ISO-8859-1 recovers the original bytes, which are then
                        // decoded as UTF-8.
                        String line = new String(fileRead.readLine().getBytes("ISO-8859-1"), "UTF-8");
                        result.add(line +" \n");
                        count++;
                        if (count == numRead){
                            break;
                        }
                    }
                }
                // pos is 0 when the scan reached the file start, e.g. a three-line file read with
                // numRead 2000. The first line has no newline before it, so it is added here
                // without the " \n" suffix.
                if (pos == 0){
                    fileRead.seek(0);
                    result.add(new String(fileRead.readLine().getBytes("ISO-8859-1"), "UTF-8"));
                }
            }
        }catch (IOException e){
            // The error goes to stderr, and the null return is reported by getLogFile as an
            // unreadable file.
            e.printStackTrace();
            return null;
        }finally {
            if (fileRead != null){
                try {
                	fileRead.close();
                }catch (Exception e){}
            }
        }
        return result;
    }
	

}
