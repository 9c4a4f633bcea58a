// Stand-in for the host integration server's output template engine (Reporter). It fills %name%
// placeholders of the template file with the record's values.
package com.wm.util.template;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.wm.util.Values;
import com.wm.util.coder.Coder;

public class Reporter extends Coder {
    private final String template;

    public Reporter(String name, File dir) throws IOException {
        template = new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    public void encode(OutputStream out, Values values) throws IOException {
        Matcher m = Pattern.compile("%([^%\\s]+)%").matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object v = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.toString()));
        }
        m.appendTail(sb);
        out.write(sb.toString().getBytes("UTF-8"));
    }
}
