// Seed data that no part of the app writes: the class schemas, a few users and the
// UserSuggestFollowing rows that followDefaultSuggestUser and the "suggested users" list read.
// Idempotent: what exists is kept.
// Runs against the local Parse server (start.sh calls it once the server answers).
const SERVER_URL = 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': 'pidio',
  'X-Parse-Master-Key': 'pidio-master-key',
  'Content-Type': 'application/json',
};

const PASSWORD = 'pidio1234';
const USERS = [
  { username: 'pidio', fullName: 'Pidio Official', email: 'pidio@example.com', isAdmin: true },
  { username: 'alice', fullName: 'Alice Walker', email: 'alice@example.com' },
  { username: 'bruno', fullName: 'Bruno Costa', email: 'bruno@example.com' },
  { username: 'chika', fullName: 'Chika Sato', email: 'chika@example.com' },
  { username: 'dimas', fullName: 'Dimas Pratama', email: 'dimas@example.com' },
];
// username -> { order, isActive }
const SUGGESTED = {
  pidio: { order: 1, isActive: true },
  alice: { order: 2, isActive: true },
  bruno: { order: 3, isActive: true },
  chika: { order: 4, isActive: false },
};

// Every column the app queries must exist: on PostgreSQL, Parse answers a query on a column that
// no row has written yet with no results (the app's whereNotEqualTo("isBlocked", true) on
// UserActivity would hide every share).
const str = { type: 'String' }, num = { type: 'Number' }, bool = { type: 'Boolean' }, file = { type: 'File' };
const ptr = (targetClass) => ({ type: 'Pointer', targetClass });
const SCHEMAS = {
  _User: {
    fullName: str, fullName_lowercase: str, isAdmin: bool, followerCount: num, followingCount: num,
    profilePictureSmall: file, profilePictureMedium: file, backgroundPicture: file,
  },
  Pidio: {
    title: str, channelName: str, channelId: str, descriptions: str, feedId: str, feedSource: str,
    tumbUrl: str, tumbUrlMedium: str, tumbUrlHigh: str, isBlocked: bool, isRemovedFromYoutube: bool, isNSFW: bool,
  },
  UserActivity: {
    type: str, fromUser: ptr('_User'), toUser: ptr('_User'), PidioId: ptr('Pidio'),
    userActivityId: ptr('UserActivity'), content: str, retitle: str, isBlocked: bool,
    viewsCount: num, likeCount: num, commentCount: num, reShareCount: num,
  },
  UserSuggestFollowing: { user: ptr('_User'), isActive: bool, order: num },
};

async function call(method, path, body, query) {
  const url = new URL(SERVER_URL + path);
  for (const [key, value] of Object.entries(query || {})) url.searchParams.set(key, JSON.stringify(value));
  const res = await fetch(url, { method, headers: HEADERS, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

async function findOne(className, where) {
  const path = className === '_User' ? '/users' : `/classes/${className}`;
  const { results } = await call('GET', path, null, { where, limit: 1 });
  return results[0];
}

async function ensureSchema(className, fields) {
  const res = await fetch(`${SERVER_URL}/schemas/${className}`, { headers: HEADERS });
  const existing = res.ok ? (await res.json()).fields : null;
  const missing = Object.fromEntries(Object.entries(fields).filter(([name]) => !existing || !existing[name]));
  if (existing && Object.keys(missing).length === 0) return;
  await call(existing ? 'PUT' : 'POST', `/schemas/${className}`, { className, fields: missing });
  console.log(`seed: schema ${className} ${existing ? 'updated' : 'created'}`);
}

async function main() {
  for (const [className, fields] of Object.entries(SCHEMAS)) await ensureSchema(className, fields);
  const ids = {};
  for (const user of USERS) {
    let row = await findOne('_User', { username: user.username });
    if (!row) {
      row = await call('POST', '/users', { ...user, password: PASSWORD });
      console.log(`seed: user ${user.username} created`);
    }
    ids[user.username] = row.objectId;
  }
  for (const [username, fields] of Object.entries(SUGGESTED)) {
    const pointer = { __type: 'Pointer', className: '_User', objectId: ids[username] };
    if (await findOne('UserSuggestFollowing', { user: pointer })) continue;
    await call('POST', '/classes/UserSuggestFollowing', {
      user: pointer,
      ...fields,
      ACL: { '*': { read: true } },
    });
    console.log(`seed: suggested user ${username} created`);
  }
  console.log('seed: done');
}

main().catch((err) => {
  console.error('seed failed:', err.message);
  process.exit(1);
});
