package app.terminal;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDescriptorUtil {
    private static final Logger logger = LoggerFactory.getLogger("ST-SH");

    public static FileDescriptor createFileDescriptor(int fd) {
        FileDescriptor result = new FileDescriptor();
        try {
            Field descriptorField;
            try {
                descriptorField = FileDescriptor.class.getDeclaredField("descriptor");
            } catch (NoSuchFieldException e) {
                descriptorField = FileDescriptor.class.getDeclaredField("fd");
            }
            descriptorField.setAccessible(true);
            descriptorField.set(result, fd);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            logger.error("Error accessing FileDescriptor#descriptor private field", e);
            System.exit(1);
        }
        return result;
    }
}
