// Cloud code of the Pidio backend: what the app relies on and never writes itself.
// - Counters on share rows (UserActivity type "share"): likeCount, commentCount, reShareCount,
//   viewsCount, counted from the like / comment / share / view rows whose userActivityId points
//   at the share.
// - Counters on users: followerCount / followingCount, counted from "follow" rows
//   (fromUser follows toUser).
// - fullName_lowercase, derived from fullName (searchUser matches on it).
// - Cloud function followDefaultSuggestUser {userID}.
// Counters are recounted (not incremented) and written as integers with the master key.

const SHARE_COUNTERS = {
  likeCount: 'like',
  commentCount: 'comment',
  reShareCount: 'share',
  viewsCount: 'view',
};
const USER_COUNTERS = ['followerCount', 'followingCount'];
const MASTER = { useMasterKey: true };
// Marks the counter saves below, so their own triggers do not recount again.
const COUNTER_SAVE = { useMasterKey: true, context: { counterUpdate: true } };

// Runs recounts of the same object one after another, so a late recount never overwrites a
// newer one.
const queues = new Map();
function serial(key, task) {
  const run = (queues.get(key) || Promise.resolve()).then(task, task);
  const tail = run.catch(() => {});
  queues.set(key, tail);
  tail.then(() => {
    if (queues.get(key) === tail) queues.delete(key);
  });
  return run;
}

function recountShare(shareId) {
  return serial('share:' + shareId, async () => {
    const share = await new Parse.Query('UserActivity').get(shareId, MASTER).catch(() => null);
    if (!share || share.get('type') !== 'share') return;
    let changed = false;
    for (const field of Object.keys(SHARE_COUNTERS)) {
      const count = await new Parse.Query('UserActivity')
        .equalTo('userActivityId', share)
        .equalTo('type', SHARE_COUNTERS[field])
        .count(MASTER);
      if (share.get(field) !== count) {
        share.set(field, count);
        changed = true;
      }
    }
    if (changed) await share.save(null, COUNTER_SAVE);
  });
}

function recountUser(userId) {
  return serial('user:' + userId, async () => {
    const user = await new Parse.Query(Parse.User).get(userId, MASTER).catch(() => null);
    if (!user) return;
    const follows = () => new Parse.Query('UserActivity').equalTo('type', 'follow');
    const followerCount = await follows().equalTo('toUser', user).count(MASTER);
    const followingCount = await follows().equalTo('fromUser', user).count(MASTER);
    if (user.get('followerCount') === followerCount && user.get('followingCount') === followingCount) return;
    user.set({ followerCount, followingCount });
    await user.save(null, COUNTER_SAVE);
  });
}

// Recounts whatever a UserActivity row (saved or deleted) counts towards.
async function updateCounters(request) {
  if (request.context && request.context.counterUpdate) return;
  const row = request.object;
  const type = row.get('type');
  if (type === 'follow') {
    for (const key of ['fromUser', 'toUser']) {
      const user = row.get(key);
      if (user && user.id) await recountUser(user.id);
    }
  } else if (Object.values(SHARE_COUNTERS).includes(type)) {
    const target = row.get('userActivityId');
    if (target && target.id) await recountShare(target.id);
  }
}

Parse.Cloud.beforeSave('UserActivity', (request) => {
  const row = request.object;
  if (!request.original && row.get('type') === 'share') {
    for (const field of Object.keys(SHARE_COUNTERS)) {
      if (row.get(field) === undefined) row.set(field, 0);
    }
  }
});

Parse.Cloud.afterSave('UserActivity', updateCounters);
Parse.Cloud.afterDelete('UserActivity', updateCounters);

Parse.Cloud.beforeSave(Parse.User, (request) => {
  const user = request.object;
  const fullName = user.get('fullName');
  if (typeof fullName === 'string') user.set('fullName_lowercase', fullName.toLowerCase());
  if (!request.original) {
    for (const field of USER_COUNTERS) {
      if (user.get(field) === undefined) user.set(field, 0);
    }
  }
});

// The given user follows every active suggested user (UserSuggestFollowing.isActive), skipping
// itself and users it already follows. Called by the app right after sign-up with its own id.
Parse.Cloud.define('followDefaultSuggestUser', async (request) => {
  const userId = request.params.userID;
  if (typeof userId !== 'string' || !userId) {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'userID is required');
  }
  if (!request.master && (!request.user || request.user.id !== userId)) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'userID must be the logged-in user');
  }
  const user = await new Parse.Query(Parse.User).get(userId, MASTER);

  const suggestions = await new Parse.Query('UserSuggestFollowing')
    .equalTo('isActive', true)
    .ascending('order')
    .limit(1000)
    .find(MASTER);
  const existing = await new Parse.Query('UserActivity')
    .equalTo('type', 'follow')
    .equalTo('fromUser', user)
    .limit(10000)
    .find(MASTER);
  const followed = new Set(existing.map((row) => row.get('toUser') && row.get('toUser').id));

  const added = [];
  for (const suggestion of suggestions) {
    const target = suggestion.get('user');
    if (!target || !target.id || target.id === user.id || followed.has(target.id)) continue;
    followed.add(target.id);
    const row = new Parse.Object('UserActivity');
    row.set({ type: 'follow', fromUser: user, toUser: Parse.User.createWithoutData(target.id) });
    await row.save(null, MASTER);
    added.push(target.id);
  }
  return { followed: added };
});
