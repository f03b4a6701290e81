-- /etc/prosody/prosody.cfg.lua: the chat server on loopback (installed by xmpp/xmpp-setup.sh)
admins = { }

modules_enabled = {
	"roster";    -- rosters (Smack fetches the roster after login)
	"saslauth";  -- SASL login
	"tls";       -- STARTTLS on c2s
	"disco";     -- service discovery (Smack/MUC use it)
	"ping";      -- XEP-0199
	"smacks";    -- XEP-0198 stream management + resumption
	"posix";     -- pidfile, user switching, daemonizing
}
modules_disabled = { "s2s" }   -- no federation needed

pidfile = "/run/prosody/prosody.pid"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
s2s_secure_auth = true

authentication = "internal_hashed"
storage = "internal"

log = {
	info  = "/var/log/prosody/prosody.log";
	error = "/var/log/prosody/prosody.err";
}

certificates = "certs"

VirtualHost "app-server.example"
	ssl = {
		certificate = "/etc/prosody/certs/app-server.example.crt";
		key         = "/etc/prosody/certs/app-server.example.key";
	}

Component "conference.app-server.example" "muc"
	-- rooms created by Smack 4.1 createOrJoin() are usable immediately
	muc_room_locking = false
	max_history_messages = 50
	muc_room_default_history_length = 50
