package ru.ixravik.delta.stubs.shell;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Part of the shell stand-in: the shell's crypto routes. Signing, removing signatures, encrypting
 * and decrypting are the shell's own cryptography and are NOT done here: the file (or archive)
 * comes back unchanged, with the header "result: 0" the plugin checks and the marker header
 * X-Shell-Stub naming the operation that was not performed.
 */
@RestController
public class CryptoController {

    @PostMapping("/crypto/signatura/{operation:signed|unsigned|encrypted|decrypted}")
    public ResponseEntity<byte[]> file(@PathVariable String operation, @RequestParam MultipartFile file) throws IOException {
        return unchanged(operation, file);
    }

    @PostMapping("/crypto/signatura/orders")
    public ResponseEntity<byte[]> orders(@RequestParam MultipartFile archive) throws IOException {
        return unchanged("orders", archive);
    }

    private static ResponseEntity<byte[]> unchanged(String operation, MultipartFile file) throws IOException {
        return ResponseEntity.ok().header("result", "0").header("X-Shell-Stub", operation + ": not performed, file unchanged")
                .contentType(MediaType.APPLICATION_OCTET_STREAM).body(file.getBytes());
    }
}
