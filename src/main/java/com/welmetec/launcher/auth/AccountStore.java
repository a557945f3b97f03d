package com.welmetec.launcher.auth;

import com.welmetec.launcher.model.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

/**
 * Almacén de cuentas. No guarda contraseñas, solo el refresh token OAuth y
 * el access token de Minecraft, que son secretos en claro; por eso el
 * archivo lleva permisos 600 en POSIX.
 */
public final class AccountStore
{
    private final Path file;
    private final List<Account> accounts = new ArrayList<>();

    /**
     * On-disk shape: an object whose accounts field holds the list.
     */
    private static class AccountFile
    {
        List<Account> accounts = new ArrayList<>();
    }

    /**
     * A missing or unreadable file, or one without an accounts list, leaves the store empty
     * instead of failing construction.
     */
    public AccountStore(Path file)
    {
        this.file = file;
        try
        {
            if (Files.isRegularFile(file))
            {
                AccountFile content = Json.readFile(file, AccountFile.class);
                if (content != null && content.accounts != null)
                {
                    accounts.addAll(content.accounts);
                }
            }
        }
        catch (IOException ignored) { }
    }

    public synchronized List<Account> getAccounts()
    {
        // Returns a snapshot. Callers cannot change the stored list through it.
        return List.copyOf(accounts);
    }

    /**
     * La cuenta con esa clave si sigue existiendo; si no, la primera de la
     * lista (la más reciente); si no hay ninguna, {@code null}.
     */
    public synchronized Account findAccount(String profileKey)
    {
        for (Account account : accounts)
        {
            if (account.profileKey().equals(profileKey))
            {
                return account;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public synchronized void addAccount(Account account) throws IOException
    {
        // Removing any entry with the same key first keeps keys unique and moves a re-added
        // account to the front.
        accounts.removeIf(stored -> stored.profileKey().equals(account.profileKey()));
        accounts.add(0, account); // la más reciente primero
        save();
    }

    public synchronized void removeAccount(Account account) throws IOException
    {
        accounts.removeIf(stored -> stored.profileKey().equals(account.profileKey()));
        save();
    }

    /**
     * Only called from synchronized methods, so the list cannot change while it is copied and
     * written.
     */
    private void save() throws IOException
    {
        AccountFile content = new AccountFile();
        content.accounts.addAll(accounts);
        Json.writeAtomically(file, content);
        // Permisos restrictivos donde el sistema de archivos los admite
        try
        {
            // Failing to set permissions does not fail the save, because the accounts are already
            // written.
            Files.setPosixFilePermissions(file,
                    PosixFilePermissions.fromString("rw-------"));
        }
        catch (UnsupportedOperationException | IOException ignored) { }
    }
}
